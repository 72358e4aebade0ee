package com.pridefen.uem.encryption.cloud;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

/**
 * The host JVM, unlike Android's ICU, knows no charset named "UTF_8", the name MSAL 0.1.3 passes
 * to URLEncoder, URLDecoder and String.getBytes. This provider (registered in
 * META-INF/services) gives that name to UTF-8, as Android does.
 */
public class AndroidCharsetAliases extends CharsetProvider {

    @Override
    public Iterator<Charset> charsets() {
        return Collections.<Charset>emptyList().iterator();
    }

    @Override
    public Charset charsetForName(String name) {
        return "UTF_8".equalsIgnoreCase(name) ? StandardCharsets.UTF_8 : null;
    }
}
