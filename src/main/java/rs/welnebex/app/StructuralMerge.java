/*
 * Finds structural conflicts in a merged JSON collection of records and resolves them by taking
 * the disputed records from the local or the server copy. inspect flags four cases: events whose
 * parent id matches no record, duplicate trimmed tags, two milk entries for one month, and two
 * open inseminations under one parent. Each finding appends a reason and marks both ids involved.
 * resolve widens that id set along event-to-parent links in all four collections. It keeps the
 * undisputed merged records, adds the disputed ones from the chosen side, and checks the result
 * again.
 */
package rs.welnebex.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class StructuralMerge {
    /**
     * Every item must have an "id", or getString throws. The returned set holds the ids of every
     * record taking part in a conflict.
     */
    static Set<String> inspect(JSONArray collection,List<String>reasons)throws Exception{
        Set<String>ids=new HashSet<>();
        Set<String>mergeConflicts=new HashSet<>();
        Map<String,String>unique=new HashMap<>();
        // Ids are collected in a separate first pass, so an event still finds a parent that
        // appears later in the array.
        for(int index=0;index<collection.length();index++)ids.add(collection.getJSONObject(index).getString("id"));
        for(int index=0;index<collection.length();index++){
            JSONObject item=collection.getJSONObject(index);
            String id=item.getString("id"),kind=item.optString("kind");
            // An event whose parentId is absent is also flagged, unless some record has an empty
            // id.
            if(kind.equals("event")&&!ids.contains(item.optString("parentId"))){
                reasons.add("Povezani zapis je obrisan");
                mergeConflicts.add(id);mergeConflicts.add(item.optString("parentId"));
            }
            String tag=item.optString("tag").trim();
            // Tags are checked for every kind of record, so " 12 " and "12" collide after
            // trimming.
            duplicate(unique,mergeConflicts,reasons,"tag:",tag,id,"Dupliran broj životinje");
            if(kind.equals("milk"))duplicate(unique,mergeConflicts,reasons,"milk:",item.optString("month"),id,"Dva unosa mleka za isti mesec");
            // Only inseminations that are neither completed nor cancelled count, keyed by parent,
            // so a finished one never blocks a new one.
            if(item.optString("eventType").equals("insemination")&&!item.optBoolean("completed")&&!item.optBoolean("cancelled"))duplicate(unique,mergeConflicts,reasons,"preg:",item.optString("parentId"),id,"Dva aktivna osemenjavanja");
        }
        return mergeConflicts;
    }
    /**
     * The prefix keeps key spaces apart, so tag "3" and month "3" do not collide. putIfAbsent
     * keeps the first id, so a third duplicate is paired with the first one and adds the reason
     * again.
     */
    static void duplicate(Map<String,String>unique,Set<String>mergeConflicts,List<String>reasons,String prefix,String key,String id,String reason){
        if(key.isEmpty())return;
        String first=unique.putIfAbsent(prefix+key,id);
        if(first!=null){reasons.add(reason);mergeConflicts.add(first);mergeConflicts.add(id);}
    }
    static JSONArray resolve(JSONArray merged,JSONArray baseCollection,JSONArray localCollection,JSONArray serverCollection,String resolution,List<String>reasons)throws Exception{
        Set<String>conflicts=inspect(merged,reasons);
        // With no resolution chosen, the merged data comes back unchanged even if there are
        // conflicts, and the caller learns of them only through reasons.
        if(resolution.isEmpty()||conflicts.isEmpty())return merged;
        if(!resolution.equals("local")&&!resolution.equals("remote"))throw new Exception("Izaberite verziju za sporne podatke.");
        boolean changed;
        // Grow the conflict set until every event linked to a conflicting record is included
        do{
            changed=false;
            // Base, local and server are scanned as well as merged, so an event linked to a
            // disputed record in any version is pulled in. The set only grows, so the loop ends.
            for(JSONArray source:new JSONArray[]{baseCollection,localCollection,serverCollection,merged})for(int index=0;index<source.length();index++){
                JSONObject item=source.getJSONObject(index);
                if(!item.optString("kind").equals("event"))continue;
                String id=item.getString("id");
                String parentId=item.optString("parentId");
                if(conflicts.contains(id)||conflicts.contains(parentId)){
                    if(conflicts.add(id))changed=true;
                    if(conflicts.add(parentId))changed=true;
                }
            }
        }while(changed);
        JSONArray resolved=new JSONArray();
        for(int index=0;index<merged.length();index++){
            JSONObject item=merged.getJSONObject(index);
            if(!conflicts.contains(item.getString("id")))resolved.put(item);
        }
        JSONArray selected=resolution.equals("remote")?serverCollection:localCollection;
        for(int index=0;index<selected.length();index++){
            JSONObject item=selected.getJSONObject(index);
            // Parsing the string form builds a separate object, so the result shares nothing with
            // the selected collection.
            if(conflicts.contains(item.getString("id")))resolved.put(new JSONObject(item.toString()));
        }
        // Reasons from this re-check go into a throwaway list, so the caller's reasons still
        // describe only the original conflicts.
        if(!inspect(resolved,new ArrayList<>()).isEmpty())throw new Exception("Izabrana verzija sadrži duplirane ili nepovezane zapise. Ispravite sporne unose pre sinhronizacije.");
        return resolved;
    }
}
