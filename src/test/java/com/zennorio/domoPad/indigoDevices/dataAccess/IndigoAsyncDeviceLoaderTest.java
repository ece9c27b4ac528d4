/*
 * Tests the device list loader directly. After a first full load, each forced reload returns a
 * delta that is merged by device id into the previous list. getReturnObject is also fed hand-built
 * XML packets to check how deltas and full lists are told apart. A registered listener collects
 * every delivered result in mResults, and load() forces a reload and waits for the next entry.
 */
package com.zennorio.domoPad.indigoDevices.dataAccess;

import static com.zennorio.domoPad.testsupport.StandInTestSupport.startIndigo;
import static com.zennorio.domoPad.testsupport.StandInTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.indigo.IndigoStandInServer;

/** The device list loader: a full list first, then status deltas merged into it by id. */
@RunWith(RobolectricTestRunner.class)
public class IndigoAsyncDeviceLoaderTest {
    private IndigoStandInServer mServer;
    private IndigoAsyncDeviceLoader mLoader;
    /**
     * Index 0 holds the first full load made in setUp.
     */
    private final List<IndigoResponse<IndigoDevice>> mResults = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = startIndigo(null, null);
        mLoader = new IndigoAsyncDeviceLoader(RuntimeEnvironment.getApplication(), 0);
        mLoader.registerListener(1, (loader, data) -> mResults.add(data));
        mLoader.startLoading();
        // Each test starts only after the full list has arrived.
        waitUntil(() -> mResults.size() == 1, 5000);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private IndigoResponse<IndigoDevice> load() {
        // The size before forcing is the index the new result will take. For example, it is 1 for
        // the first reload after setUp.
        int count = mResults.size();
        mLoader.forceLoad();
        waitUntil(() -> mResults.size() > count, 5000);
        return mResults.get(count);
    }

    private static List<String> describe(IndigoResponse<IndigoDevice> response) {
        List<String> items = new ArrayList<>();
        // Each device becomes "id name state", for example "101 Hall Light on".
        for (IndigoDevice d : response.getDataObjects()) items.add(d.getIndigoItemId() + " " + d.getDeviceName() + " " + d.getDeviceStateDisplay());
        return items;
    }

    @Test
    public void statusDeltasReplaceOnlyTheChangedDevices() {
        List<String> full = describe(mResults.get(0));
        assertEquals(5, full.size());
        // A full load counts every device as changed.
        assertEquals(full.size(), mResults.get(0).getChangedObjectsCount());

        mServer.setDeviceState("Hall Light", "onOffState", "off");
        IndigoResponse<IndigoDevice> delta = load();
        // Only the one changed device is counted, yet the whole list comes back with that device
        // replaced in place.
        assertEquals(1, delta.getChangedObjectsCount());
        List<String> expected = new ArrayList<>(full);
        expected.set(full.indexOf("101 Hall Light on"), "101 Hall Light off");
        assertEquals(expected, describe(delta));

        IndigoResponse<IndigoDevice> unchanged = load();
        // With nothing changed, the count is zero and the same list comes back.
        assertEquals(0, unchanged.getChangedObjectsCount());
        assertEquals(expected, describe(unchanged));
    }

    /**
     * A packet without the ControlPage wrapper is treated as a delta, and one with it as a full
     * list.
     */
    private static String packet(boolean fullList, String pageElems) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Packet type=\"dict\"><Data type=\"dict\"><ChangeCount type=\"integer\">99</ChangeCount>"
                + (fullList ? "<ControlPage type=\"dict\">" : "") + "<PageElemList type=\"vector\">" + pageElems + "</PageElemList>"
                + (fullList ? "</ControlPage>" : "") + "</Data></Packet>";
    }

    /**
     * Builds one device element whose display state and onOffState both carry the given state.
     */
    private static String device(long id, String name, String state) {
        return "<PageElem type=\"dict\"><TargetElemID type=\"integer\">" + id + "</TargetElemID><Device type=\"dict\"><ID type=\"integer\">" + id
                + "</ID><Name type=\"string\">" + name + "</Name><Class type=\"integer\">1</Class><Protocol type=\"integer\">1</Protocol>"
                + "<DeviceDisplayLongState type=\"string\">" + state + "</DeviceDisplayLongState>"
                + "<States type=\"dict\"><onOffState type=\"string\">" + state + "</onOffState></States></Device></PageElem>";
    }

    @Test
    public void aDeltaDropsUnknownDevicesAndAFullListReplacesTheList() {
        List<String> full = describe(mResults.get(0));
        // Device 999 is not in the current list, so the delta updates 101 and leaves 999 out.
        IndigoResponse<IndigoDevice> delta = mLoader.getReturnObject(200, packet(false, device(101, "Hall Light", "off") + device(999, "Stranger", "on")));
        mLoader.deliverResult(delta);
        List<String> expected = new ArrayList<>(full);
        expected.set(full.indexOf("101 Hall Light on"), "101 Hall Light off");
        assertEquals(expected, describe(delta));

        // A full list replaces the list outright, leaving only the one device it names.
        IndigoResponse<IndigoDevice> replaced = mLoader.getReturnObject(200, packet(true, device(999, "Stranger", "on")));
        assertEquals(List.of("999 Stranger on"), describe(replaced));
    }
}
