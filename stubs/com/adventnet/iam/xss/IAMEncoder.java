// Stand-in for the maker's JavaScript encoder, which no registry serves: it hands the work on to
// the OWASP Java Encoder.
package com.adventnet.iam.xss;

import org.owasp.encoder.Encode;

/**
 * Instances of this class encode the values that pages write inside JavaScript string literals.
 */
public final class IAMEncoder {

  public static String encodeJavaScript(String value) {
    return Encode.forJavaScript(value);
  }
}
