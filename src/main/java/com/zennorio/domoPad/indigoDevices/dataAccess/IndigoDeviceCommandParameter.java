/*
 * Holds one named, typed command parameter and renders it as an XML element whose type attribute
 * carries an Indigo type name.
 */
package com.zennorio.domoPad.indigoDevices.dataAccess;

import android.text.TextUtils;

public class IndigoDeviceCommandParameter {

    private String parameterName;
    private ParameterType parameterType;
    private String parameterValue;

    public String getParameterName() {
        return parameterName;
    }
    public ParameterType getParameterType() {
        return parameterType;
    }
    public String getParameterValue() {
        return parameterValue;
    }

    /**
     * Each constant maps to a type attribute in getCommandParameterXML: bool, dict, real, integer,
     * string or vector.
     */
    public enum ParameterType {
        BOOLEAN,
        DICTIONARY,
        DOUBLE,
        INTEGER,
        STRING,
        VECTOR
    }

    public IndigoDeviceCommandParameter(String name, ParameterType type, String value) {
        this.parameterName = name;
        this.parameterType = type;
        this.parameterValue = value;
    }

    /**
     * The parameter name is used unescaped as the element name, so it must already be a valid XML
     * name. A null parameter type makes the switch throw NullPointerException.
     */
    public String getCommandParameterXML() {

        // These defaults apply when no case sets them, keeping the raw value and the string type.
        String typeText = "string";
        String valueText = parameterValue;

        // Convert the enum to a Indigo type
        switch (parameterType) {
            case BOOLEAN:
                typeText = "bool";
                break;
            case DICTIONARY:
                typeText = "dict";
                break;
            case DOUBLE:
                typeText = "real";
                break;
            case INTEGER:
                typeText = "integer";
                break;
            case STRING:
                typeText = "string";
                // Only strings are escaped; a null value stays null, and String.format then writes
                // the text "null" into the element.
                valueText = parameterValue == null ? null : TextUtils.htmlEncode(parameterValue);
                break;
            case VECTOR:
                typeText = "vector";
                break;

        }

        // For example, name "brightness", INTEGER, "50" gives <brightness
        // type="integer">50</brightness>. String values are escaped; other values are inserted as
        // given, so dictionary and vector values must already be XML content.
        return String.format("<%s type=\"%s\">%s</%s>", parameterName, typeText, valueText, parameterName);
    }
}
