/*
 * Writes an XHTML page through a caller-supplied XmlSerializer, with no namespace on any element.
 * setupWriter must run first. Each begin call opens one element that its end call closes, so calls
 * must nest as html, head, body, table, tr. The add methods write complete elements. Header and
 * data cells, like the table itself, carry class "Data" so the rules from addStdTableStyles apply
 * to them.
 */
package com.briderio.utility

import java.io.FileOutputStream

import org.xmlpull.v1.XmlSerializer

// TODO : add support for <thead>, <col>, <colgroup>, <tbody> tags

class XhtmlWriter(private val writer: XmlSerializer) {

  fun setupWriter(output: FileOutputStream, encoding: String) {
    writer.setOutput(output, encoding)
    writer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true) // Indents the output
  }

  fun beginHtml() {
    writer.startTag("", "html")
  }

  fun endHtml() {
    writer.endTag("", "html")
  }

  fun beginHead(title: String?) {
    var t = title

    // A null or empty title becomes a single space, so the title element still gets text.
    if (title == null || title.isEmpty()) {
      t = " "
    }

    writer.startTag("", "head")

    // Add meta tags
    writer.startTag("", "meta")
    writer.attribute("", "Generator", "AnTimeBiller")
    writer.endTag("", "meta")

    writer.startTag("", "meta")
    writer.attribute("", "content", "text/html; charset=utf-8")
    writer.attribute("", "http-equiv", "Content-Type")
    writer.endTag("", "meta")

    writer.startTag("", "title")
    writer.text(t)
    writer.endTag("", "title")
  }

  fun endHead() {
    writer.endTag("", "head")
  }

  /**
   * The style element is written wherever the serializer currently is, so it belongs between
   * beginHead and endHead.
   */
  fun addStdTableStyles() {

    writer.startTag("", "style")
    writer.attribute("", "type", "text/css")
    writer.text("table.Data { border : 2px solid Black; border-collapse : collapse; font-size : 10pt; }\r\n" +
        "th.Data, td.Data { border : 1px solid black;  }")
    writer.endTag("", "style")
  }

  fun beginBody() {
    writer.startTag("", "body")
  }

  fun endBody() {
    writer.endTag("", "body")
  }

  fun beginStdTable() {

    writer.startTag("", "table")
    writer.attribute("", "border", "0")
    writer.attribute("", "class", "Data")
    writer.attribute("", "cellpadding", "2")
  }

  fun endStdTable() {
    writer.endTag("", "table")
  }

  fun addStdTableHeader(column: String) {

    writer.startTag("", "th")
    writer.attribute("", "class", "Data")
    writer.text(column)
    writer.endTag("", "th")
  }

  fun beginTableRow() {
    writer.startTag("", "tr")
  }

  fun endTableRow() {
    writer.endTag("", "tr")
  }

  /**
   * With alignRight false, no align attribute is written.
   */
  fun addStdTableCell(content: String, alignRight: Boolean) {

    writer.startTag("", "td")
    writer.attribute("", "class", "Data")

    if (alignRight) {
      writer.attribute("", "align", "right")
    }

    writer.text(content)
    writer.endTag("", "td")
  }

  fun addLineBreak() {
    writer.startTag("", "br")
    writer.endTag("", "br")
  }
}
