/*
 * Collects the Robolectric shadows the host needs as static nested classes, each bound to its
 * Android class by @Implements. The four empty shadows replace no method of the tab classes, so
 * switching tabs runs Android's own code. One shadow answers every sandbox check with false. The
 * last routes Xml.parse through the JDK's SAX parser and turns the Android encoding constant into
 * a charset name for the InputSource.
 */
package com.zalretro.gibsonguitartuner.host;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.util.Xml;
import android.widget.TabHost;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The Robolectric host's shadows, registered in robolectric.properties for the tests and the start
 * command. Robolectric's own shadows of the tab classes start no tab; these empty ones put the
 * real Android code back. The others stand in for what the host lacks on SDK 35.
 */
public class HostShadows {

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    /** Its real code throws a NullPointerException under the host; no intent here is a sandbox's. */
    @Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Returning false for every context and intent sends callers down the ordinary
            // activity path.
            return false;
        }
    }

    /** Android's Xml.parse runs the native expat parser, which the host lacks: the JDK's SAX parser does the work. */
    @Implements(Xml.class)
    public static class SaxXml {
        @Implementation
        protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
                throws IOException, SAXException {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // With namespace awareness on, the reader passes namespace URIs and local names to the
            // handler's element callbacks.
            factory.setNamespaceAware(true);
            try {
                XMLReader reader = factory.newSAXParser().getXMLReader();
                reader.setContentHandler(contentHandler);
                InputSource source = new InputSource(in);
                // The enum constant's name becomes a charset name by swapping underscores for
                // hyphens: UTF_8 gives UTF-8 and ISO_8859_1 gives ISO-8859-1.
                source.setEncoding(encoding.name().replace('_', '-'));
                reader.parse(source);
            } catch (ParserConfigurationException e) {
                // The signature allows only IOException and SAXException, so a failure to build
                // the parser is wrapped in a SAXException.
                throw new SAXException(e);
            }
        }
    }
}
