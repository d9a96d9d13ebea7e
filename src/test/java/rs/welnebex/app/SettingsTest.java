package rs.welnebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static rs.welnebex.app.AppTest.json;

import org.json.JSONObject;
import org.junit.Test;

/** ProfileSettings (crops, themes, restore) and DataBudget (the document's size). */
public class SettingsTest {
    static String crops(String text) throws Exception {
        return ProfileSettings.crops(json(text)).toString().replace('"', '\'');
    }

    static String refused(String text) {
        return assertThrows(Exception.class, () -> ProfileSettings.crops(json(text))).getMessage();
    }

    @Test public void cropNamesAreComparedInLatinWithoutAccents() throws Exception {
        assertEquals("psenica", ProfileSettings.key(" Пшеница "));
        assertEquals("djurdjevak", ProfileSettings.key("Ђурђевак"));
        assertEquals("stocni grasak", ProfileSettings.key("Grašak"));
        assertEquals("{'crop:crni luk':{'name':'Crni luk','color':'#0A0B0C','colorName':'Lična boja'}}", crops("{'crop:crni luk':{'name':' Crni   luk ','color':'#0a0b0c'}}"));
    }

    @Test public void cropsMayNotReuseANameOrAColor() {
        assertEquals("Naziv kulture već postoji ili nije ispravan.", refused("{'crop:stocni grasak':{'name':'Grašak','color':'#010101'}}"));
        assertEquals("Naziv kulture već postoji ili nije ispravan.", refused("{'crop:Proso':{'name':'Proso','color':'#010101'}}"));
        assertEquals("Boja kulture već je zauzeta ili nije ispravna.", refused("{'crop:proso':{'name':'Proso','color':'#c0ca33'}}"));
        assertEquals("Boja kulture već je zauzeta ili nije ispravna.", refused("{'crop:proso':{'name':'Proso','color':'#12345'}}"));
    }

    @Test public void updateTakesOnlySettingsAndLeavesTheProfileOnError() throws Exception {
        JSONObject current = json("{'firstName':'Milan','theme':'light'}");
        JSONObject next = ProfileSettings.update(current, json("{'theme':'dark','firstName':'X','reminderHour':7}"));
        assertEquals("{'firstName':'Milan','theme':'dark','reminderHour':7}", next.toString().replace('"', '\''));
        assertThrows(Exception.class, () -> ProfileSettings.update(current, json("{'theme':'sepia'}")));
        assertEquals("light", current.getString("theme"));
        JSONObject restored = ProfileSettings.restore(json("{'customCrops':{'crop:proso':{'name':'Proso','color':'#010101'}}}"),
            json("{'theme':'dark','farmName':'Drugo','customCrops':{'crop:proso':{'name':'Proso','color':'#020202'},'crop:heljda':{'name':'Heljda','color':'#030303'}}}"));
        assertEquals("dark #010101 #030303", restored.getString("theme") + " " + restored.getJSONObject("customCrops").getJSONObject("crop:proso").getString("color")
            + " " + restored.getJSONObject("customCrops").getJSONObject("crop:heljda").getString("color"));
        assertFalse(restored.has("farmName"));
    }

    @Test public void theBudgetCountsTheDocumentAsJsonText() throws Exception {
        assertEquals(8, DataBudget.bytes(json("{'a':1}")));
        assertEquals(2 + 2 + 1 + 2 + 3 + 6 + 4, DataBudget.stringBytes("\"a\n\u0001€\uD83D\uDE00"));
        assertEquals(3, DataBudget.bytes(1.50));
        assertEquals(2 + 4 + 5 + 4 + 2 * 2, DataBudget.bytes(new org.json.JSONArray("[true,false,null]")));
        assertEquals("{\"records\":[],\"settings\":{\"theme\":\"dark\"}}", DataBudget.document(json("{'theme':'dark','email':'x'}"), new org.json.JSONArray()).toString());
        DataBudget.check(new JSONObject().put("x", "a".repeat(17_999_991)));
        assertEquals(DataBudget.MESSAGE, assertThrows(Exception.class, () -> DataBudget.check(new JSONObject().put("x", "a".repeat(17_999_992)))).getMessage());
    }
}
