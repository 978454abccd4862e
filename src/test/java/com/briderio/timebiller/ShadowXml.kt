package com.briderio.timebiller

import android.util.Xml
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.xml.sax.ContentHandler
import org.xml.sax.InputSource
import java.io.InputStream
import javax.xml.parsers.SAXParserFactory

/**
 * The host has no native Expat parser, which android.util.Xml.parse uses on a device; this shadow
 * (registered in robolectric.properties) parses with the JDK's SAX parser instead, namespace aware
 * as Expat is, so android.sax element listeners see the same local names.
 */
@Implements(Xml::class)
class ShadowXml {
    companion object {
        @JvmStatic
        @Implementation
        fun parse(input: InputStream, encoding: Xml.Encoding, handler: ContentHandler) {
            // The JDK's own parser; called by name because the Android API compiled against lacks it.
            val factory = SAXParserFactory::class.java.getMethod("newDefaultInstance").invoke(null) as SAXParserFactory
            factory.isNamespaceAware = true
            val reader = factory.newSAXParser().xmlReader
            reader.contentHandler = handler
            val source = InputSource(input)
            source.encoding = encoding.name.replace('_', '-')
            reader.parse(source)
        }
    }
}
