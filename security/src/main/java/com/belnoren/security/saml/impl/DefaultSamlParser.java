/*
 * Pulls name/value pairs out of a SAML assertion string by plain substring searches, not by XML
 * parsing. parseSAMLAssertion first cuts out the text between the attribute statement begin and
 * end markers. It then splits that text into chunks running from each attribute begin marker to
 * its end marker. From each chunk it reads the Name value and the text of the first AttributeValue
 * element. The statement and attribute markers are fields with setters, so they can be changed
 * before parsing assertions that use another prefix.
 */
package com.belnoren.security.saml.impl;

import com.belnoren.security.saml.SAMLParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DefaultSamlParser implements SAMLParser {
    private static final Logger log = Logger.getLogger(DefaultSamlParser.class);

    private String attributeStatementBeginText = "<saml:AttributeStatement>";
    private String attributeStatementEndText = "</saml:AttributeStatement>";
    private String attributeBeginText = "<saml:Attribute";
    private String attributeEndText = "</saml:Attribute>";
    private String attributeValueBeginText = "";
    private String attributeValueEndText = "";

    @Override
    public Map<String, Object> parseSAMLAssertion(String samlAssertion) {
        // A fresh mutable map per call, so callers of different assertions never share results.
        Map<String, Object> result = new HashMap<>();
        log.debug("Received Saml Assertion: ");
        log.debug(samlAssertion);

        String attributesText = findAttributeText(samlAssertion);
        // When no statement begin marker is found, or the statement is empty, the caller gets an
        // immutable empty map instead of the HashMap.
        if (StringUtils.isEmpty(attributesText)) {
            return Collections.emptyMap();
        }

        log.debug("AttributeText [" + attributesText + "]");
        List<String> attributes = splitAttributes(attributesText);
        for (String attr : attributes) {
            String name = findAttributeName(attr);
            String value = findAttributeValue(attr);
            log.debug("Name [" + name + "] Value [" + value + "]");
            // Chunks without a Name are dropped; with a repeated name, put keeps the value of the
            // last chunk.
            if (StringUtils.isNotEmpty(name)) {
                result.put(name, value);
            }
        }
        return result;
    }

    private String findAttributeName(String attributeText) {
        String result = "";
        // Name may follow other attributes of the tag; 7 is the length of the searched text up to the opening quote
        int beginIndex = StringUtils.indexOf(attributeText, " Name=\"");
        if (beginIndex == -1) {
            return result;
        }
        // Example: for `<saml:Attribute Name="role">`, beginIndex is at the space, beginIndex + 7
        // is at `r`, and the next quote ends the value, giving "role".
        int endIndex = StringUtils.indexOf(attributeText, "\"", beginIndex + 7);
        result = StringUtils.substring(attributeText, beginIndex + 7, endIndex);
        log.debug("Found Attribute Name: " + result);
        return result;
    }

    private String findAttributeValue(String attributeText) {
        String result = "";
        int beginIndex = StringUtils.indexOf(attributeText, "<saml:AttributeValue");
        // 20 is the length of "<saml:AttributeValue", so the search for ">" skips any attributes
        // of the value tag itself. The value is the text from just after that ">" to the next "<".
        // Example: `<saml:AttributeValue xsi:type="xs:string">staff</saml:AttributeValue>` gives
        // "staff", and only the first value element of the chunk is read.
        int endIndexAttrValueText = StringUtils.indexOf(attributeText, ">", beginIndex + 20);
        int endIndex = StringUtils.indexOf(attributeText, "<", endIndexAttrValueText);
        result = StringUtils.substring(attributeText, endIndexAttrValueText + 1, endIndex);
        log.debug("Found Attribute Value: " + result);
        return result;
    }

    private List<String> splitAttributes(String attributesText) {
        List<String> result = new ArrayList<>();
        int beginIndex = StringUtils.indexOf(attributesText, attributeBeginText);
        int endIndex = StringUtils.indexOf(attributesText, attributeEndText);
        // The loop stops as soon as either marker is missing, so trailing text after the last end
        // marker is ignored.
        while ((beginIndex != -1) && (endIndex != -1)) {
            // Each chunk keeps both its begin tag and its closing end marker, so the name and
            // value searches run on the whole element.
            result.add(StringUtils.substring(attributesText, beginIndex,
                    endIndex + attributeEndText.length()));
            // Cutting the text after the end marker makes the next indexOf calls find the
            // following attribute rather than the same one.
            attributesText = StringUtils.substring(attributesText,
                    endIndex + attributeEndText.length());
            beginIndex = StringUtils.indexOf(attributesText, attributeBeginText);
            endIndex = StringUtils.indexOf(attributesText, attributeEndText);
        }
        log.debug("Split Attributes:" + result);
        return result;
    }

    private String findAttributeText(String samlAssertion) {
        int beginIndex = StringUtils.indexOf(samlAssertion, this.attributeStatementBeginText);
        int endIndex = StringUtils.indexOf(samlAssertion, this.attributeStatementEndText);
        // Only the begin marker is checked; the content taken below runs up to the first end
        // marker and excludes both markers.
        if (beginIndex == -1) {
            return "";
        }
        String attributesText = samlAssertion.substring(beginIndex + this.attributeStatementBeginText.length(), endIndex);
        log.debug("Attributes Text:");
        log.debug(attributesText);
        return attributesText;
    }

    public String getAttributeStatementBeginText() {
        return this.attributeStatementBeginText;
    }

    public void setAttributeStatementBeginText(String attributeStatementBeginText) {
        this.attributeStatementBeginText = attributeStatementBeginText;
    }

    public String getAttributeStatementEndText() {
        return this.attributeStatementEndText;
    }

    public void setAttributeStatementEndText(String attributeStatementEndText) {
        this.attributeStatementEndText = attributeStatementEndText;
    }

    public String getAttributeBeginText() {
        return this.attributeBeginText;
    }

    public void setAttributeBeginText(String attributeBeginText) {
        this.attributeBeginText = attributeBeginText;
    }

    public String getAttributeEndText() {
        return this.attributeEndText;
    }

    public void setAttributeEndText(String attributeEndText) {
        this.attributeEndText = attributeEndText;
    }
}
