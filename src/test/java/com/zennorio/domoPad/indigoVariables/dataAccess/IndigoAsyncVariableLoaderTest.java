/*
 * Feeds hand-built control page packets to IndigoAsyncVariableLoader.getReturnObject with status
 * 200 and checks how each PageElem becomes an IndigoVariable. parse wraps the elements in a
 * ControlPage with ChangeCount 42. One test covers a folder, a writable variable and a variable
 * with its ID inside a Variable wrapper; the other covers a packet that fails on a non-numeric ID.
 */
package com.zennorio.domoPad.indigoVariables.dataAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IndigoAsyncVariableLoaderTest {

    private static IndigoResponse<IndigoVariable> parse(String pageElems) {
        return new IndigoAsyncVariableLoader(RuntimeEnvironment.getApplication(), 910).getReturnObject(200,
                "<Packet><Data><ControlPage><ChangeCount>42</ChangeCount><PageElemList>" + pageElems + "</PageElemList></ControlPage></Data></Packet>");
    }

    @Test
    public void readsFoldersValuesAndReadOnlyFlags() {
        // Three elements: a folder with ControlType 80 and a SubKey, houseMode with a value and
        // ReadOnly false, and sensor with an empty Value and no ReadOnly tag.
        List<IndigoVariable> variables = parse(
                "<PageElem><ControlType>80</ControlType><TargetElemID>911</TargetElemID><TargetElemSubKey>Weather</TargetElemSubKey></PageElem>"
                + "<PageElem><TargetElemID>1002</TargetElemID><TargetElemName>houseMode</TargetElemName><Value>Home</Value><ReadOnly>false</ReadOnly></PageElem>"
                + "<PageElem><Variable><ID>1005</ID><TargetElemName>sensor</TargetElemName><Value></Value></Variable></PageElem>").getDataObjects();

        // The folder takes its name from TargetElemSubKey and its id from TargetElemID.
        assertTrue(variables.get(0).getIsDirectory());
        assertEquals("Weather", variables.get(0).getIndigoVariableName());
        assertEquals(911, variables.get(0).getIndigoItemId());
        assertFalse(variables.get(1).getIsReadOnly());
        assertEquals("Home", variables.get(1).getVariableValue());
        // Without a ReadOnly tag a variable counts as read-only; ID is read inside a Variable wrapper
        assertTrue(variables.get(2).getIsReadOnly());
        assertEquals(1005, variables.get(2).getIndigoItemId());
        // An empty Value element reads as the empty string.
        assertEquals("", variables.get(2).getVariableValue());
    }

    @Test
    public void anUnreadableIdGivesTheUnknownError() {
        // The id "x" is not a number, and the whole parse fails with no data list and the unknown
        // error resource.
        IndigoResponse<IndigoVariable> response = parse("<PageElem><TargetElemID>x</TargetElemID></PageElem>");
        assertNull(response.getDataObjects());
        assertEquals(R.string.indigoAsyncLoader_errorMessages_unknown, response.getErrorMessageResourceId());
    }
}
