/*
 * Checks that the SetVariableValue command packet for variable 42 escapes XML characters in the
 * new value exactly once.
 */
package com.zennorio.domoPad.indigoVariables;

import static org.junit.Assert.assertTrue;

import com.zennorio.domoPad.indigoVariables.dataAccess.IndigoVariable;

import org.junit.Test;

public class IndigoVariableCommandTest {

    @Test
    public void setValueCommandEscapesTheValueOnce() {
        String packet = new IndigoVariable(42, "note", false, "", false).getUpdateValueCommand("a<b&c>d");
        assertTrue(packet, packet.contains("<Name type=\"string\">SetVariableValue</Name>"));
        // Each of <, & and > appears once as an entity; a second pass would have turned &lt; into
        // &amp;lt;.
        assertTrue(packet, packet.contains("<ID type=\"integer\">42</ID><Value type=\"string\">a&lt;b&amp;c&gt;d</Value>"));
    }
}
