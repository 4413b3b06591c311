package host;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

/**
 * The host's charset names as Android reads them: Android (ICU) matches a charset name ignoring
 * case, '-' and '_', so the name GenConfigurationManager hands to the XML parser,
 * Xml.Encoding.UTF_8.name() ("UTF_8"), is UTF-8 there. The JVM under Robolectric knows no such
 * name; this provider (META-INF/services) gives it.
 */
public class IcuCharsetNames extends CharsetProvider {
    @Override
    public Iterator<Charset> charsets() {
        return Collections.emptyIterator();
    }

    @Override
    public Charset charsetForName(String name) {
        return name.replaceAll("[-_]", "").equalsIgnoreCase("UTF8") ? StandardCharsets.UTF_8 : null;
    }
}
