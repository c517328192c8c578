/*
 * Contract for turning raw header field values into typed elements of type T and for finding one
 * element by header name in a list such as the one parseHeaderElementList returns.
 */
package com.telravik.mobile.auth.internal.web;

import java.util.List;

public interface HeaderParser<T> {

  /**
   * Parse all headers of a httpheader to obtain header element list.
   *
   * @param headers List of Strings obtained from headerfield (in form of
   *                "HeaderElement; charset=utf-8, ..").
   * @return List of HeaderElement.
   */
  List<T> parseHeaderElementList(List<String> headers);

  /**
   * Searches a list of headers for a  specific header.
   *
   * @param header   Name of header to search for.
   * @param elements A list of headers to search through.
   * @return Found header or null if no header found.
   */
  T getElement(String header, List<T> elements);

}
