/*
 * Validates and merges the user's profile settings held as JSON. update copies the keys listed in
 * KEYS onto a copy of the current settings. It then checks the theme and rebuilds the custom crop
 * map through crops. crops uses key to reduce each crop name to a comparable form. restore takes
 * only the theme and custom crops from a stored profile and keeps local crops over remote ones
 * with the same id. It finishes by passing the result through update, so both paths end in the
 * same checks.
 */
package rs.welnebex.app;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class ProfileSettings {
  /**
   * Only these keys are copied by update; any other key in the incoming object is ignored.
   */
  static final String[] KEYS = {
      "farmName",
      "vatRegistered",
      "reminderHour",
      "theme",
      "customCrops"
  };
  /**
   * Built-in crop names, already in key's normalized form; crops seeds its duplicate check with
   * them, so a custom crop cannot take one of these names.
   */
  static final String[] BASE_NAMES = {
      "psenica","jecam","kukuruz","soja","stocni grasak","suncokret","ovas","tritikale",
      "raz","sirak","lucerka","crvena detelina","bela detelina","grahorica","stocna repa",
      "uljana repica"
  };
  /**
   * Colors taken by built-in crops, written in uppercase so they compare equal to the uppercased
   * colors crops checks.
   */
  static final String[] BASE_COLORS = {
      "#E5B600","#2E8B57","#D83A3A","#7546A4","#00A6A6","#F27C22","#3978D4",
      "#8B5E3C","#849C26","#99255D","#005B49","#E56CA6","#94A3B8","#36418E",
      "#552535","#C0CA33"
  };

  /**
   * Each Cyrillic letter becomes the Latin text at the same index in latin; diacritics are then
   * stripped after NFD and runs of whitespace collapse to one space. For example, " Pšenica "
   * becomes "psenica". NFD leaves đ whole, so it is replaced separately with "dj".
   */
  static String key(String name) {
    String[] latin={"a","b","v","g","d","đ","e","ž","z","i","j","k","l","lj","m","n","nj","o","p","r","s","t","ć","u","f","h","c","č","dž","š"};
    StringBuilder builder=new StringBuilder();
    for(char c:name.trim().toLowerCase(Locale.ROOT).toCharArray()) {
      int index="абвгдђежзијклљмнњопрстћуфхцчџш".indexOf(c);
      builder.append(index<0?String.valueOf(c):latin[index]);
    }
    String normalized=Normalizer.normalize(builder.toString(),Normalizer.Form.NFD)
        .replaceAll("[\\u0300-\\u036f]","")
        .replace("đ","dj")
        .replaceAll("\\s+"," ");
    // A bare "grasak" is folded into the base name, so it counts as a duplicate of that crop.
    return normalized.equals("grasak")?"stocni grasak":normalized;
  }

  static JSONObject crops(JSONObject source) throws Exception {
    Set<String> baseNames=new HashSet<>(Arrays.asList(BASE_NAMES));
    Set<String> baseColors=new HashSet<>(Arrays.asList(BASE_COLORS));
    JSONObject result=new JSONObject();
    Iterator<String> ids=source.keys();
    while(ids.hasNext()){
      String id=ids.next();
      // getJSONObject and getString throw when an entry is not an object or lacks name or color,
      // so input of the wrong shape fails the whole update.
      JSONObject crop=source.getJSONObject(id);
      String name=crop.getString("name").trim().replaceAll("\\s+"," ");
      String normalized=key(name);
      String color=crop.getString("color").toUpperCase(Locale.ROOT);
      // The add fails when the key matches a base name or an earlier custom crop, and the id must
      // be exactly "crop:" plus that key.
      if(name.isEmpty()||name.length()>120||normalized.equals("__none")||!id.equals("crop:"+normalized)||!baseNames.add(normalized)) {
        throw new Exception("Naziv kulture već postoji ili nije ispravan.");
      }
      // Colors must be #RRGGBB after uppercasing and may not repeat a base color or another custom
      // crop's color.
      if(!color.matches("#[0-9A-F]{6}")||!baseColors.add(color)) throw new Exception("Boja kulture već je zauzeta ili nije ispravna.");
      result.put(id,new JSONObject().put("name",name).put("color",color).put("colorName",crop.optString("colorName","Lična boja")));
    }
    return result;
  }

  static JSONObject update(JSONObject current,JSONObject incoming) throws Exception {
    // The toString round trip copies current, so the caller's object is left unchanged.
    JSONObject next=new JSONObject(current.toString());
    for(String key:KEYS) if(incoming.has(key)) next.put(key,incoming.get(key));
    if(next.has("theme")&&!Arrays.asList("light","dark").contains(next.optString("theme"))) {
      throw new Exception("Izaberite svetli ili tamni režim.");
    }
    if(next.has("customCrops")) next.put("customCrops",crops(next.getJSONObject("customCrops")));
    return next;
  }

  static JSONObject restore(JSONObject current,JSONObject profile) throws Exception {
    JSONObject merged=new JSONObject();
    if(profile.has("theme")) merged.put("theme",profile.get("theme"));
    if(profile.has("customCrops")) {
      JSONObject local=new JSONObject(current.optJSONObject("customCrops")==null
          ?"{}":current.getJSONObject("customCrops").toString());
      JSONObject remote=profile.getJSONObject("customCrops");
      Iterator<String> ids=remote.keys();
      while(ids.hasNext()){
        String id=ids.next();
        // On a shared id the local entry wins; remote crops are only added.
        if(!local.has(id)) local.put(id,remote.get(id));
      }
      merged.put("customCrops",crops(local));
    }
    // Other stored profile keys are not restored; crops runs again inside update on the already
    // merged map.
    return update(current,merged);
  }
}
