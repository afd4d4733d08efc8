/*
 * Walks a JSON tree of nested Segment, Loop and Element nodes using compact path strings, and
 * renders matched EB segments and their sibling segments as plain text or HTML. A path is split on
 * "::" into levels. Each level is a tag name followed by "@key=value" filters, which GetAttrMap
 * turns into a key map and MatchAttributes checks against each child under that tag.
 * GetNodes(String) walks from the root held since construction and gathers results in the shared
 * jsonList field; GetEbWithHsdAndDtpString and GetEbWithHsdAndDtpHtml call it first and then
 * descend with GetNextNodes, ExistNextNodes and the private segment formatters. The other lookups
 * start from a given node, handle only one- or two-level paths, and return nodes or attribute
 * values.
 */
package com.almetix.eligibilityinquiryclient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds one parsed root object. GetNodes(String) is the only method that reads it; every other
 * lookup takes its start node as an argument.
 */
public class JsonParseUtil {
    /**
     * Splits a path into levels. split takes a regular expression, so a replacement holding regex
     * metacharacters such as | or . would split differently.
     */
    protected static String separator = "::";
    /**
     * Separates the tag name from its key=value filters within one level; it is also passed to
     * split as a regex.
     */
    protected static String attribute = "@";
    /**
     * Splits each filter into key and value. Only the first two parts are used, so a value that
     * contains = is cut off at the second =.
     */
    protected static String pair = "=";
    /**
     * Root used by GetNodes(String); set once by a constructor.
     */
    private JSONObject jsonObject;
    /**
     * Result buffer that RecursiveTravel appends to. GetNodes(String) replaces it with a new list
     * before each walk, so RecursiveTravel needs GetNodes(String) to have run first, and all
     * callers of one instance share this field.
     */
    private List<JSONObject> jsonList;

    /**
     * Throws JSONException when the text is not a JSON object.
     */
    public JsonParseUtil(String jsonStr) throws JSONException{
        jsonObject = new JSONObject(jsonStr);
    }
    /**
     * The given object is kept as the root without copying, so later changes to it are seen by
     * GetNodes(String).
     */
    public JsonParseUtil(JSONObject jsonObj){
        jsonObject = jsonObj;
    }

    public static Map<String, String> GetAttrMap(String [] attrs){
        Map<String, String> dictionary = new HashMap<String, String>();
        String [] values;
        for (int i = 1; i< attrs.length; i++)
        {
            values = attrs[i].split(pair);
            if (values[0].startsWith("#")){
                // Special character...
                dictionary.put(values[0], values[1]);
            } else {
                // A filter written as text=A becomes @text, so only the spelling #text=A filters
                // on a node's text value.
                dictionary.put("@" + values[0], values[1]);
            }
        }
        return dictionary;
    }

    /// <summary>
    /// Checks that the node has every attribute/value pair in attrList.
    /// </summary>
    public boolean MatchAttributes(JSONObject jObject, Map<String, String> attrList)
    {
        // An empty filter map matches any node, which is how a bare tag such as "Element" selects
        // every child.
        if (attrList.size() == 0) return true;

        String key = "@id";
        // For EB13 the "#text" value is taken from its EB13-2 sub element.
        Boolean isEb13 = false;
        // A node without @id leaves isEb13 false, because opt returns null instead of throwing.
        Object obj = jObject.opt(key);
        if (obj != null)
        {
            String id = (String)obj;
            isEb13 = "EB13".equals(id);
        }
        for(Map.Entry<String, String> entry : attrList.entrySet())
        {
            String entryValue;
            try
            {
                if (isEb13 && entry.getKey().equals("#text")){
                    entryValue = GetEb13Code(jObject);
                } else {
                    entryValue = jObject.getString(entry.getKey());
                }
            }
            catch (JSONException e)
            {
                // A key the node lacks makes getString throw, and that is reported as no match
                // instead of being passed on.
                return false;
            }
            // Every pair must match by exact, case-sensitive string equality, and the first
            // mismatch ends the check.
            if (!entryValue.equals(entry.getValue())) return false;
        }

        return true;
    }

    /// <summary>
    ///从当前节点寻找满足条件的下一个节点或节点数组
    /// </summary>
    /// <param name="currentAttrs">(tag@attr=value@attr2=value@...)</param>
    public List<JSONObject> GetNextNodes(JSONObject jObject, String currentAttrs) throws JSONException
    {
        String [] attrs  = currentAttrs.split(attribute);
        List<JSONObject> matchList = new ArrayList<JSONObject>();
        // split drops trailing empty strings, so a spec made only of @ characters yields an empty
        // array and gets an empty list here.
        if (attrs.length < 1) return matchList;
        Map<String, String> attrsMap = GetAttrMap(attrs);

        // Only direct children under the tag name are examined. A missing key, or a value that is
        // neither an object nor an array, yields an empty list.
        Object object = jObject.opt(attrs[0]);
        // jObj为node的子节点如果是JSONArray的形式
        if (object instanceof JSONArray)
        {
            // Array elements that match keep their array order in the result.
            matchList = GetArrayNodes((JSONArray)object, attrsMap);
        }
        else if (object instanceof JSONObject)
        {
            JSONObject node = (JSONObject)object;
            if (MatchAttributes(node, attrsMap)) matchList.add(node);
        }
        return matchList;
    }

    /**
     * Each entry of currentAttrs is a single level spec applied to the children of jObject, not a
     * :: path. With one entry the result is true when that tag holds an array with any matching
     * element. With two entries both must name the same tag, which must hold an array, and the two
     * filters may be met by different elements. A single object under the tag, or any other entry
     * count, gives false.
     */
    public Boolean ExistNextNodes(JSONObject jObject, String[] currentAttrs) throws JSONException
    {
        // Currently only considered EB01 and EB03
        Boolean foundIt = false;
        if (currentAttrs.length == 1)
        {
            String [] attrsEb01 = currentAttrs[0].split(attribute);
            Map<String, String> attrsEb01Map = GetAttrMap(attrsEb01);
            Object objectEb01 = jObject.opt(attrsEb01[0]);
            if (objectEb01 instanceof JSONArray)
            {
                foundIt = ExistNodes((JSONArray)objectEb01, attrsEb01Map);
            }
        }
        else if (currentAttrs.length == 2)
        {
            String [] attrsEb01 = currentAttrs[0].split(attribute);
            String [] attrsEb03 = currentAttrs[1].split(attribute);
            // Two different tag names give false without reading the tree.
            if (attrsEb01[0].equals(attrsEb03[0]))
            {
                Map<String, String> attrsEb01Map = GetAttrMap(attrsEb01);
                Map<String, String> attrsEb03Map = GetAttrMap(attrsEb03);
                Object objectEb01 = jObject.opt(attrsEb01[0]);
                Object objectEb03 = jObject.opt(attrsEb03[0]);
                if (objectEb01 instanceof JSONArray &&
                        objectEb03 instanceof JSONArray)
                {
                    foundIt = ExistNodes((JSONArray)objectEb01, attrsEb01Map,
                            (JSONArray)objectEb03, attrsEb03Map);
                }
            }
        }

        return foundIt;
    }

    /// <summary>
    ///递归读取JSON
    /// </summary>
    /// <param name="currentAttr">待读字符串的字符序列</param>
    /// <param name="curIndex">当前字符的下标位</param>
    public void RecursiveTravel(JSONObject jObject, String[] currentAttr, int curIndex) throws  JSONException
    {
        // Depth-first: each match at level curIndex is fully descended before its next sibling, so
        // jsonList ends up in document order. Nodes are added only at the last level, and a branch
        // that fails at any level adds nothing. Example: path A::B over {A:[{B:{...}},{B:[x,y]}]}
        // leaves jsonList holding the first B object, then x, then y.
        int lastIndex = currentAttr.length - 1;

        String [] attrs = currentAttr[curIndex].split(attribute);
        Map<String, String> attrsMap = GetAttrMap(attrs);
        Object object = jObject.opt(attrs[0]);

        // jObj为node的子节点如果是JSONArray的形式
        if (object instanceof JSONArray)
        {
            List<JSONObject> matchList = GetArrayNodes((JSONArray)object, attrsMap);
            for (int j = 0; j < matchList.size(); j++)
            {
                // Below the last level it only recurses; results go into the shared jsonList, not
                // into a return value.
                if (curIndex != lastIndex) RecursiveTravel(matchList.get(j), currentAttr, curIndex + 1);
                else jsonList.add(matchList.get(j));
            }
        }
        else if (object instanceof JSONObject)
        {
            JSONObject node = (JSONObject)object;
            if (MatchAttributes(node, attrsMap))
            {
                if (curIndex != lastIndex) RecursiveTravel(node, currentAttr, curIndex + 1);
                else jsonList.add(node);
            }
        }
    }

    /// <summary>
    /// Returns the nodes matching the path element at curIndex.
    /// </summary>
    public List<JSONObject> LastLevelTravel(JSONObject jObject, String[] currentAttr, int curIndex) throws JSONException
    {
        // Applies one level with no recursion, returning the children under the tag at
        // currentAttr[curIndex] that pass its filters.
        List<JSONObject> ebList = new ArrayList<JSONObject>();

        String [] attrs = currentAttr[curIndex].split(attribute);
        Map<String, String> attrsMap = GetAttrMap(attrs);
        Object object = jObject.opt(attrs[0]);

        // jObj为node的子节点如果是JSONArray的形式
        if (object instanceof JSONArray)
        {
            List<JSONObject> matchList = GetArrayNodes((JSONArray)object, attrsMap);
            for (int j = 0; j < matchList.size(); j++) ebList.add(matchList.get(j));
        }
        else if (object instanceof JSONObject)
        {
            JSONObject node = (JSONObject)object;
            if (MatchAttributes(node, attrsMap)) ebList.add(node);
        }

        return ebList;
    }

    public List<JSONObject> LastLevelUpTravel(JSONObject jObject, String[] currentAttr, int curIndex) throws JSONException
    {
        // Matches level curIndex (callers pass 0), then applies level 1 to each match through
        // LastLevelTravel. The fixed 1 means only the first two levels are ever used. Results from
        // all matches are concatenated in order.
        List<JSONObject> ebList = new ArrayList<JSONObject>();
        String [] attrs = currentAttr[curIndex].split(attribute);
        Map<String, String> attrsMap = GetAttrMap(attrs);
        Object object = jObject.opt(attrs[0]);

        // jObj为node的子节点如果是JSONArray的形式
        if (object instanceof JSONArray)
        {
            List<JSONObject> matchList = GetArrayNodes((JSONArray)object, attrsMap);
            for (int j = 0; j < matchList.size(); j++)
            {
                ebList.addAll(LastLevelTravel(matchList.get(j), currentAttr, 1));
            }
        }
        else if (object instanceof JSONObject)
        {
            JSONObject node = (JSONObject)object;
            if (MatchAttributes(node, attrsMap))
            {
                ebList.addAll(LastLevelTravel(node, currentAttr, 1));
            }
        }

        return ebList;
    }

    /// <summary>
    /// Returns the attrName values of the nodes matching the first path element.
    /// </summary>
    public List<String> LastLevelTravel(JSONObject jObject, String[] currentAttr, String attrName) throws JSONException {
        // Values come from GetAttrValues: the #text of elements whose @id equals attrName, or
        // HCPCS-prefixed codes for EB13. Example: the filter Element@id=EB01@#text=A with attrName
        // EB03 returns the EB03 texts of the Element array, but only if some element has @id EB01
        // and #text A.
        List<String> ebList = new ArrayList<String>();
        String [] attrs = currentAttr[0].split(attribute);
        Map<String, String> attrsMap = GetAttrMap(attrs);
        Object object = jObject.opt(attrs[0]);

        // jObj为node的子节点如果是JSONArray的形式
        if (object instanceof JSONArray){
            JSONArray jArray = (JSONArray)object;
            ebList.addAll(GetArrayNodes(jArray, attrsMap, attrName));
        } else if (object instanceof JSONObject) {
            JSONObject node = (JSONObject)object;
            // As in the array branch, attrName is compared with the matched node's @id.
            if (MatchAttributes(node, attrsMap)) ebList.addAll(GetAttrValues(new JSONArray().put(node), attrName));
        }

        return ebList;
    }

    /// <summary>
    ///递归读取JSON
    /// </summary>
    /// <param name="currentAttr">待读字符串的字符序列</param>
    /// <param name="curIndex">当前字符的下标位</param>
    public List<String> LastLevelUpTravel(JSONObject jObject, String[] currentAttr, String attrName, int curIndex) throws JSONException
    {
        // Covers two levels. Level 0 selects parents, and level 1 is applied to each parent's
        // children to collect attrName values. With an array child, a curIndex other than 0 or 1
        // adds nothing.
        List<String> ebList = new ArrayList<String>();
        String [] attrs = currentAttr[curIndex].split(attribute);
        Map<String, String> attrsMap = GetAttrMap(attrs);
        Object object = jObject.opt(attrs[0]);

        // jObj为node的子节点如果是JSONArray的形式
        if (object instanceof JSONArray)
        {
            JSONArray jArray = (JSONArray)object;
            if (curIndex == 0)
            {
                for (int i = 0; i < jArray.length(); i++)
                {
                    // At level 0 every array element that matches attrsMap is descended into.
                    if (MatchAttributes(jArray.getJSONObject(i), attrsMap))
                        ebList.addAll(LastLevelUpTravel(jArray.getJSONObject(i), currentAttr, attrName, 1));
                }
            }
            else if (curIndex == 1)
            {
                // At level 1, an array contributes the values of all its elements once any one
                // element matches the filter.
                ebList.addAll(GetArrayNodes(jArray, attrsMap, attrName));
            }
        }
        else if (object instanceof JSONObject)
        {
            JSONObject node = (JSONObject)object;
            if (MatchAttributes(node, attrsMap))
            {
                if (curIndex == 0) ebList.addAll(LastLevelUpTravel(node, currentAttr, attrName, 1));
                else ebList.addAll(GetAttrValues(new JSONArray().put(node), attrName));
            }
        }

        return ebList;
    }

    public List<JSONObject> GetNodes(String jsonPath) throws JSONException
    {
        // Resets jsonList before walking from the constructor's root, so each call returns a new
        // list and leaves earlier results intact. An empty jsonPath still gives one level, with an
        // empty tag name.
        String[] paths = jsonPath.split(separator);
        jsonList = new ArrayList<JSONObject>();
        RecursiveTravel(jsonObject, paths, 0);
        return jsonList;
    }

    public List<JSONObject> GetNodes(JSONObject jsonObject, String jsonPath) throws JSONException
    {
        // Only one- and two-level paths are handled. Deeper paths return null rather than an empty
        // list. The jsonObject parameter hides the field of the same name.
        String[] paths = jsonPath.split(separator);
        List<JSONObject> ebList = null;
        if (paths.length == 1) ebList = LastLevelTravel(jsonObject, paths, 0);
        else if (paths.length == 2) ebList = LastLevelUpTravel(jsonObject, paths, 0);

        return ebList;
    }

    public List<String> GetNodeValues(JSONObject jsonObject, String jsonPath, String attrName) throws JSONException
    {
        // Uses the same one- or two-level dispatch as GetNodes(JSONObject, String); any other
        // depth returns null.
        String[] paths = jsonPath.split(separator);
        List<String> attrValues = null;
        if (paths.length == 1) attrValues = LastLevelTravel(jsonObject, paths, attrName);
        else if (paths.length == 2) attrValues = LastLevelUpTravel(jsonObject, paths, attrName, 0);

        return attrValues;
    }

    public List<JSONObject> LastLevelTravel(JSONObject jObject, String[] attrOne, String[] attrTwo) throws JSONException
    {
        // Only the first level of each path is used. The tag name comes from attrOne alone;
        // attrTwo's tag name is ignored and only its filters apply. On success the parent jObject
        // itself is returned, not the matching child, so the list holds zero or one node.
        List<JSONObject> ebList = new ArrayList<JSONObject>();

        String[] attrArrayOne = attrOne[0].split(attribute);
        String[] attrArrayTwo = attrTwo[0].split(attribute);
        Map<String, String> attrsMapOne = GetAttrMap(attrArrayOne);
        Map<String, String> attrsMapTwo = GetAttrMap(attrArrayTwo);

        Object object = jObject.opt(attrArrayOne[0]);

        if (object instanceof JSONObject)
        {
            JSONObject node = (JSONObject)object;
            // A single child must meet both filter maps itself, whereas in an array different
            // elements may meet each one.
            if (MatchAttributes(node, attrsMapOne) && MatchAttributes(node, attrsMapTwo)) {
                ebList.add(jObject);
            }
        }
        else if (object instanceof JSONArray)
        {
            // An empty array never matches, even when both filter maps are empty.
            if (MatchArrayNodes((JSONArray)object, attrsMapOne, attrsMapTwo)) {
                ebList.add(jObject);
            }
        }
        return ebList;
    }

    public List<JSONObject> GetNodes(JSONObject jsonObject, String jsonPathOne, String jsonPathTwo) throws JSONException
    {
        // Keeps jsonObject only when its children meet two filters. Example: pathOne
        // Element@id=EB01 and pathTwo Element@id=EB03@#text=A keep it when an EB01 element and an
        // EB03 element with text A both sit under Element.
        String[] pathOne = jsonPathOne.split(separator);
        String[] pathTwo = jsonPathTwo.split(separator);
        List<JSONObject> ebList = LastLevelTravel(jsonObject, pathOne, pathTwo);

        return ebList;
    }

    /// <summary>
    /// 返回所有满足条件的节点
    /// </summary>
    /// <param name="jsonArray">存放节点的数组</param>
    /// <param name="attrsMap">attr,value</param>
    public List<JSONObject> GetArrayNodes(JSONArray jsonArray, Map<String, String> attrsMap) throws JSONException
    {
        // Every element must be a JSON object, otherwise getJSONObject throws JSONException. Order
        // is preserved, and an empty filter map returns all elements.
        List<JSONObject> jsonArrayList = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArray.length(); i++)
        {
            if (MatchAttributes(jsonArray.getJSONObject(i), attrsMap))
            {
                jsonArrayList.add(jsonArray.getJSONObject(i));
            }
        }

        return jsonArrayList;
    }

    public String GetEb03Value(JSONArray jsonEb01Array) throws JSONException {
        // Returns the #text of the first element whose @id is EB03, or "" when there is none. An
        // element without @id makes getString throw.
        String eb03Value = "";
        for (int i = 0; i < jsonEb01Array.length(); i++){
            JSONObject jsonObject = jsonEb01Array.getJSONObject(i);
            if (jsonObject.getString("@id").equals("EB03")){
                eb03Value = jsonObject.getString("#text");
                break;
            }
        }
        return eb03Value;
    }

    public Boolean ExistNodes(JSONArray jsonEb01Array, Map<String, String> attrsEb01Map) throws JSONException
    {
        // Stops at the first matching element; an empty array gives false.
        Boolean foundEb01 = false;
        for (int i = 0; i < jsonEb01Array.length(); i++)
        {
            if (MatchAttributes(jsonEb01Array.getJSONObject(i), attrsEb01Map))
            {
                foundEb01 = true;
                break;
            }
        }
        return foundEb01;
    }

    public Boolean ExistNodes(JSONArray jsonEb01Array, Map<String, String> attrsEb01Map,
            JSONArray jsonEb03Array, Map<String, String> attrsEb03Map) throws JSONException
    {
        Boolean foundEb01 = false;
        Boolean foundEb03 = false;
        for (int i = 0; i < jsonEb01Array.length(); i++)
        {
            if (MatchAttributes(jsonEb01Array.getJSONObject(i), attrsEb01Map))
            {
                foundEb01 = true;
                break;
            }
        }
        // The second array is scanned only after the first has a match. The two matches may be
        // different elements, or the same element when both arguments are the same array.
        if (foundEb01)
        {
            for (int j = 0; j < jsonEb03Array.length(); j++)
            {
                if (MatchAttributes(jsonEb03Array.getJSONObject(j), attrsEb03Map))
                {
                    foundEb03 = true;
                    break;
                }
            }
        }
        return foundEb01 && foundEb03;
    }

    /// <summary>
    /// 查找所有给定id的返回values
    /// </summary>
    public List<String> GetAttrValues(JSONArray jsonArray, String attrName) throws JSONException
    {
        // Elements are scanned in order, and each one whose @id equals attrName adds a value. An
        // element without @id, or a matching non-EB13 element without #text, throws JSONException.
        List<String> jsonArrayList = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++){
            JSONObject jObject = jsonArray.getJSONObject(i);
            if (jObject.getString("@id").equals(attrName)){
                // Need to special handle EB13
                if (attrName.equals("EB13")) {
                    // Adds one "HCPCS "-prefixed entry per EB13-2 sub element, so one EB13 element
                    // can add several values or none.
                    jsonArrayList.addAll(GetEb13Codes(jObject));
                } else {
                    jsonArrayList.add(jObject.getString("#text"));
                }
            }
        }

        return jsonArrayList;
    }

    /// <summary>
    /// 从JSONArray<JSONObject>中查找满足条件的节点，然后查找attrName的值集
    /// </summary>
    public List<String> GetArrayNodes(JSONArray jsonArray, Map<String, String> attrsMap, String attrName) throws JSONException
    {
        // Empty when no element matches. Example: [{@id EB01, #text A}, {@id EB03, #text X}, {@id
        // EB03, #text Y}] with filter @id=EB01 and attrName EB03 gives [X, Y].
        List<String> jsonArrayList = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++)
        {
            JSONObject jObject = jsonArray.getJSONObject(i);
            if (MatchAttributes(jObject, attrsMap))
            {
                // One matching element is enough: the values of the whole array, not just its
                // own, are added once.
                jsonArrayList.addAll(GetAttrValues(jsonArray, attrName));
                break;
            }
        }

        return jsonArrayList;
    }

    // See if jsonArray has elements matching attrsMapOne and attrsMapTwo.
    public Boolean MatchArrayNodes(JSONArray jsonArray, Map<String, String> attrsMapOne, Map<String, String> attrsMapTwo) throws JSONException
    {
        // An empty second map counts as met from the start, and an empty first map is met by the
        // first element. Each map is tested only until it is met, and one element may satisfy
        // both.
        Boolean matchOne = false;
        Boolean matchTwo = false;
        if (attrsMapTwo.size() == 0) matchTwo = true;
        for (int i = 0; i < jsonArray.length(); i++)
        {
            JSONObject jsonObj = jsonArray.getJSONObject(i);
            if (!matchOne && MatchAttributes(jsonObj, attrsMapOne)) matchOne = true;
            if (!matchTwo && MatchAttributes(jsonObj, attrsMapTwo)) matchTwo = true;
            if (matchOne && matchTwo) return true;
        }

        return false;
    }

    public static String GetValue(JSONObject jObject, String key) throws JSONException
    {
        // Throws JSONException when the key is missing.
        return jObject.getString(key);
    }

    public String GetValue(Object object, String key) throws JSONException
    {

        // A call with a JSONObject-typed argument binds to the static overload, so this one is
        // reached with Object-typed values. Any non-object, including null or a JSONArray, gives
        // "", while a JSONObject without the key still throws.
        if (object instanceof JSONObject)
        {
            JSONObject jObject = (JSONObject)object;
            return jObject.getString(key);
        }
        else return "";
    }

    public static String EbToString(JSONObject jObject, boolean detailed) throws JSONException
    {
        // No Element child gives "". An array is rendered element by element through
        // EbElementToString. A single object becomes one tab-indented line of bracketed pairs from
        // GetToString. detailed is passed down only to EB13 rendering.
        String returnString = "";
        Object object = jObject.opt("Element");
        if (object != null){
            if (object instanceof JSONArray){
                JSONArray array = (JSONArray) object;
                for (int j = 0; j < array.length(); j++)
                {
                    // Array elements must be JSON objects, otherwise the cast throws
                    // ClassCastException.
                    JSONObject element = (JSONObject)array.get(j);
                    returnString += EbElementToString(element, detailed);
                }
            }
            else if (object instanceof JSONObject){
                JSONObject node = (JSONObject)object;
                returnString += ("\t" + GetToString(node) + System.getProperty("line.separator"));
            }
        }
        return returnString;
    }

    public static String EbToHtml(JSONObject jObject, String[] ebAttrs, boolean detailed) throws JSONException
    {
        String returnString = "";
        Object object = jObject.opt("Element");
        if (object != null){
            // check filter: "Segment@id=EB::Element@id=EB03@text=9"
            String[] attrs = ebAttrs[ebAttrs.length - 1].split(attribute);
            String filterId= null;
            String filterValue = null;
            // The last ebAttrs entry is a single level spec. Unless its first pair is exactly
            // id=EB01, its first two pairs give the id and value to highlight:
            // Element@id=EB03@#text=A splits into [Element, id=EB03, #text=A], giving filterId
            // EB03 and filterValue A. Such an entry needs two pairs or attrs[2] throws. An EB01
            // entry leaves both filters null.
            if (!"id=EB01".equals(attrs[1])){
                String[] ids = attrs[1].split(pair);
                if (ids.length > 1) filterId = ids[1];
                String[] values = attrs[2].split(pair);
                if (values.length > 1) filterValue = values[1];
            }
            if (object instanceof JSONArray){
                JSONArray array = (JSONArray) object;
                for (int j = 0; j < array.length(); j++)
                {
                    JSONObject element = (JSONObject)array.get(j);
                    returnString += EbElementToHtml(element, filterId, filterValue, detailed);
                }
            }
            else if (object instanceof JSONObject){
                JSONObject node = (JSONObject)object;
                // GetToString output holds raw values, so the whole line is escaped.
                returnString += ("&ensp;&ensp;" + escapeHtml(GetToString(node)) + "<br />");
            }
        }
        return returnString;
    }

    public static String Eb13ToString(JSONObject jObject, String filterValue, Boolean detailed) throws JSONException
    {
        // Plain-text form: html false leaves the values unescaped.
        return Eb13ToString(jObject, filterValue, detailed, false);
    }

    private static String Eb13ToString(JSONObject jObject, String filterValue, Boolean detailed, boolean html) throws JSONException
    {
        // Sub element strings are joined with "::" and the line ends with the platform line
        // separator. Example: sub elements with codes P and Q in non-detailed mode give "P::Q" and
        // a line break. A sub element without @id or #text renders as "" but its :: is still
        // written, and no SubElement gives "" with no line break.
        String returnString = "";
        Object object = jObject.opt("SubElement");
        if (object != null){
            if (object instanceof JSONArray){
                JSONArray array = (JSONArray) object;
                // len is the last index, so no separator follows the final sub element; an empty
                // array yields only the line break.
                int len = array.length() - 1;
                for (int j = 0; j <= len; j++)
                {
                    JSONObject element = (JSONObject)array.get(j);
                    returnString += Eb13ElementToString(element, filterValue, detailed, html);
                    if (j != len) {
                        returnString += ("::");
                    }
                }
                returnString += System.getProperty("line.separator");
            }
            else if (object instanceof JSONObject){
                JSONObject node = (JSONObject)object;
                String nodeString = GetToString(node);
                returnString += ((html ? escapeHtml(nodeString) : nodeString) + System.getProperty("line.separator"));
            }
        }
        return returnString;
    }

    public static List<String> GetEb13Codes(JSONObject jObject) throws JSONException
    {
        // Only an array SubElement is read, so a single sub element object yields an empty list.
        // Each sub element must have @id or getString throws, and matches keep array order.
        List<String> returnList = new ArrayList<String>();
        Object object = jObject.opt("SubElement");
        if (object != null){
            if (object instanceof JSONArray){
                JSONArray array = (JSONArray) object;
                for (int j = 0; j < array.length(); j++)
                {
                    JSONObject element = (JSONObject)array.get(j);
                    if ("EB13-2".equals(element.getString("@id")))
                    {
                        returnList.add("HCPCS " + element.getString("@code"));
                    }
                }
            }
        }
        return returnList;
    }

    public String GetEb13Code(JSONObject jObject){
        // Returns the @code of the first EB13-2 sub element, or "" when there is none or
        // SubElement is not an array. A JSONException on one element, such as a missing @id or
        // @code, is swallowed and the scan moves on, so a later EB13-2 can still supply the code.
        String hcpcsCode = "";

        Object object = jObject.opt("SubElement");
        if (object != null){
            if (object instanceof JSONArray){
                JSONArray array = (JSONArray)object;
                for (int i = 0; i < array.length(); i++){
                    try
                    {
                        JSONObject element = (JSONObject)array.get(i);
                        if ("EB13-2".equals(element.getString("@id")))
                        {
                            hcpcsCode = element.getString("@code");
                            break;
                        }
                    }
                    catch (JSONException e)
                    {

                    }

                }
            }
        }
        return hcpcsCode;
    }

    /// <summary>
    /// Joins the string-valued attributes as "[key:value];".
    /// </summary>
    public static String GetToString(JSONObject jObject)
    {
        // Values that are not strings, such as numbers, nested objects and arrays, are skipped.
        // Example: {@id:X, #text:Y, SubElement:[...]} gives "[@id:X];[#text:Y];" in whatever order
        // keys() yields. An object with no string values gives "".
        String returnString = "";
        //loop through all the attributes
        Iterator<String> keys = jObject.keys();
        while (keys.hasNext()){
            String key = keys.next();
            if (jObject.opt(key) instanceof String){
                returnString += ("[" + key + ":" + (String)jObject.opt(key)+ "];");
            }
        }

        return returnString;
    }

    public static String GetElementToString(JSONObject jObject)
    {
        // A missing @name or #text prints as "null", and a value that is not a string makes the
        // cast throw ClassCastException.
        String name = (String)jObject.opt("@name");
        String text = (String)jObject.opt("#text");
        return name + " : " + text + System.getProperty("line.separator");
    }


    public static String GetElementNodesToString(JSONObject jObject) throws JSONException
    {
        // Only an array Element child is rendered, one "name : text" line per element; a single
        // Element object or no Element gives "".
        String returnString = "";
        Object obj = jObject.opt("Element");
        if (obj instanceof JSONArray){
            JSONArray jsonArray = (JSONArray)obj;
            for (int i = 0; i < jsonArray.length(); i++)
            {
                returnString += GetElementToString((JSONObject)jsonArray.get(i));
            }
        }
        return returnString;
    }


    private static String EbElementToString(JSONObject jObject, Boolean detailed) throws JSONException
    {
        // Elements without @id or #text are dropped, except an EB13 without #text, which is
        // rendered from its sub elements. No filter value is passed, so detailed EB13-2 entries
        // come out as plain "code: text" with no highlight markup.
        String returnString = "";
        String id = (String)jObject.opt("@id");
        String text = (String)jObject.opt("#text");
        if (text == null && "EB13".equals(id))
        {
            returnString = Eb13ToString(jObject, null, detailed);
            // When there is a SubElement, Eb13ToString already ends with a line separator, so none
            // is added here.
            returnString = ("\t" + (String)jObject.opt("@name") + ": " + returnString);
        }
        else if (id != null && text != null)
        {
            returnString += ("\t" + (String)jObject.opt("@name") + ": " +
                    ((String)jObject.opt("#text")) + System.getProperty("line.separator"));
        }
        return returnString;

    }

    private static String EbElementToHtml(JSONObject jObject, String filterId, String filterValue, Boolean detailed) throws JSONException
    {
        // Three styles: EB01 always gets green, bold, underlined text after a single en space. An
        // element whose @id and #text equal filterId and filterValue gets the same highlight after
        // two en spaces. All others are plain. Every inserted value is escaped.
        String returnString = "";
        String id = (String)jObject.opt("@id");
        String text = (String)jObject.opt("#text");
        if (text == null && "EB13".equals(id))
        {
            // The filter value reaches EB13 rendering only when the filter names EB13, and there
            // it is compared with EB13-2 codes, not with #text.
            String eb13Code = Eb13ToString(jObject, !"EB13".equals(filterId)? null : filterValue, detailed, true);
            returnString += ("&ensp;&ensp;<font size=\"3\" color=\"black\">" + escapeHtml((String)jObject.opt("@name")) + "</font>: " + eb13Code + "<br />");
        }
        else if (id != null && text != null)
        {
            if ("EB01".equals(id)){
                returnString += ("&ensp;<font size=\"3\" color=\"black\">" + escapeHtml((String)jObject.opt("@name")) + "</font>: "
                        + "<font size=\"3\" color=\"#4bb44b\"><b><u>"
                        + escapeHtml((String)jObject.opt("#text")) + "</u></b></font><br />");
            }
            else {
                Boolean strong = false;
                if (filterId != null && filterValue != null && id.equals(filterId)
                        && text.equals(filterValue))
                {
                    strong = true;
                }
                if (strong)
                {
                    returnString += ("&ensp;&ensp;<font size=\"3\" color=\"black\">" + escapeHtml((String)jObject.opt("@name")) + "</font>: "
                            + "<font size=\"3\" color=\"#4bb44b\"><b><u>"
                            + escapeHtml((String)jObject.opt("#text")) + "</u></b></font><br />");
                }
                else
                {
                    returnString += ("&ensp;&ensp;<font size=\"3\" color=\"black\">" + escapeHtml((String)jObject.opt("@name")) + "</font>: "
                            + escapeHtml((String)jObject.opt("#text")) + "<br />");
                }
            }
        }
        return returnString;
    }

    private static String Eb13ElementToString(JSONObject jObject, String filterValue, Boolean detailed)
    {
        // Plain-text variant: values are not escaped.
        return Eb13ElementToString(jObject, filterValue, detailed, false);
    }

    private static String Eb13ElementToString(JSONObject jObject, String filterValue, Boolean detailed, boolean html)
    {
        // Sub elements without @id or #text give "". In detailed mode an EB13-2 renders as "code:
        // text". Every other case returns just the @code, which is null when @code is absent.
        String returnString = "";
        String id = (String)jObject.opt("@id");
        String text = (String)jObject.opt("#text");
        if (id != null && text != null)
        {
            String codeValue = (String)jObject.opt("@code");
            String textValue = (String)jObject.opt("#text");
            if (html)
            {
                // The escaped copies are used only for output; the highlight test below compares
                // the unescaped @code.
                codeValue = escapeHtml(codeValue);
                textValue = escapeHtml(textValue);
            }
            if (detailed && id.equals("EB13-2")){
                String code = (String)jObject.opt("@code");
                Boolean strong = false;
                if (filterValue != null && code.equals(filterValue)){
                    strong = true;
                }
                if (strong){
                    returnString += ("<font size=\"3\" color=\"#4bb44b\"><b><u>"
                            + codeValue + "</u></b></font>: "
                            + textValue);
                } else {
                    returnString += (codeValue + ": "
                            + textValue);
                }

            } else {
                returnString = codeValue;
            }

        }
        return returnString;
    }

    /**
     * Apply this once only: a second pass turns "&lt;" into "&amp;lt;". A null input returns null,
     * which string concatenation writes as "null".
     */
    private static String escapeHtml(Object value)
    {
        if (value == null) return null;
        // Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Taking Object lets JSONObject.get
        // results pass in without a cast, and toString supplies the text.
        String text = value.toString();
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


    public Object getStringPropertyAsJson(JSONObject jsonObject, String key) throws JSONException {
        // A string value is parsed again as JSON: text starting with { becomes a JSONObject, text
        // starting with [ a JSONArray, and other text whatever JSONTokener.nextValue makes of it.
        // Only the first value in the string is read, and malformed object or array text throws
        // JSONException. A value that is not a string, or null for a missing key, is returned
        // unchanged.
        Object value = jsonObject.opt(key);
        if (value != null && value instanceof String){
            JSONTokener tokener = new JSONTokener((String) value);
            value = tokener.nextValue();
        }
        return value;
    }


    public String GetEbWithHsdAndDtpString(String root, String[] ebAttrs) throws JSONException
    {
        //Segment@id=HL::Loop@level=2110C::Segment@id=EB::Element@id=EB03@text=88
        String returnString = "";
        // root is a :: path from the constructor's root down to the loops to report. The list
        // returned is the jsonList field itself; nothing in the loop calls GetNodes(String) again,
        // so it is not replaced while being iterated.
        List<JSONObject> jList = GetNodes(root);
        for (JSONObject jObj : jList)
        {
            // Only the first direct EB segment of each loop is used; a loop without one makes
            // get(0) throw IndexOutOfBoundsException.
            JSONObject ebNode = GetNextNodes(jObj, "Segment@id=EB").get(0);
            // ebAttrs entries are single level specs applied to the EB segment's Element children,
            // such as Element@id=EB01@#text=A, under ExistNextNodes' one- and two-entry rules.
            Boolean foundIt = ExistNextNodes(ebNode, ebAttrs);
            if (foundIt)
            {
                Boolean detailed = false;
                // Two filters switch on detailed EB13 output, which gives "code: text" per EB13-2
                // instead of bare codes.
                if (ebAttrs.length == 2)
                {
                    detailed = true;
                }
                returnString += EbToString(ebNode, detailed);
                // The fixed order HSD, REF, DTP, AAA, MSG sets the order of the report, and each
                // segment type may appear any number of times, including none.
                returnString += getSegmentString(jObj, "Segment@id=HSD");
                returnString += getSegmentString(jObj, "Segment@id=REF");
                returnString += getSegmentString(jObj, "Segment@id=DTP");
                returnString += getSegmentString(jObj, "Segment@id=AAA");
                returnString += getSegmentString(jObj, "Segment@id=MSG");
                //handle LS loop
                List<JSONObject> loopNodes = GetNextNodes(jObj, "Loop@level=2120C");
                for (JSONObject loopNode : loopNodes)
                {
                    List<JSONObject> loopSegments = GetNextNodes(loopNode, "Segment@id=LS");
                    for (JSONObject loopSegment : loopSegments)
                    {
                        List<JSONObject> loopElements = GetNextNodes(loopSegment, "Element@id=LS01");
                        if (loopElements.size() > 0)
                        {
                            JSONObject loopElement = loopElements.get(0);
                            // Only the first LS01 of each LS segment is printed; get throws
                            // JSONException when it has no #text.
                            returnString += (loopElement.get("#text") + System.getProperty("line.separator"));
                        }
                    }
                    returnString += getSegmentString(loopNode, "Segment@id=NM1");
                    returnString += getSegmentString(loopNode, "Segment@id=N3");
                    returnString += getSegmentString(loopNode, "Segment@id=N4");
                    returnString += getSegmentString(loopNode, "Segment@id=PER");
                    returnString += getSegmentString(loopNode, "Segment@id=PRV");
                }
                // The segments before this already end with line breaks, so this extra one leaves
                // a blank line between loops.
                returnString += System.getProperty("line.separator");
            }
        }

        return returnString;
    }

    public String GetEbWithHsdAndDtpHtml(String root, String[] ebAttrs) throws JSONException
    {
        //Segment@id=HL::Loop@level=2110C::Segment@id=EB::Element@id=EB03@text=88
        String returnString = "";
        // Walks and filters exactly like GetEbWithHsdAndDtpString but builds HTML. Values are
        // escaped as they are inserted, and EbToHtml highlights the EB section using the last
        // ebAttrs entry.
        List<JSONObject> jList = this.GetNodes(root);
        for (JSONObject jObj : jList)
        {
            JSONObject ebNode = GetNextNodes(jObj, "Segment@id=EB").get(0);
            Boolean foundIt = ExistNextNodes(ebNode, ebAttrs);
            if (foundIt)
            {
                Boolean detailed = false;
                if (ebAttrs.length == 2)
                {
                    detailed = true;
                }
                returnString += EbToHtml(ebNode, ebAttrs, detailed);
                returnString += getSegmentHtml(jObj, "Segment@id=HSD", "&ensp;");
                returnString += getSegmentHtml(jObj, "Segment@id=REF", "&ensp;");
                returnString += getSegmentHtml(jObj, "Segment@id=DTP", "&ensp;");
                returnString += getSegmentHtml(jObj, "Segment@id=AAA", "&ensp;");
                returnString += getSegmentHtml(jObj, "Segment@id=MSG", "&ensp;");
                //handle LS loop
                List<JSONObject> loopNodes = GetNextNodes(jObj, "Loop@level=2120C");
                for (JSONObject loopNode : loopNodes)
                {
                    List<JSONObject> loopSegments = GetNextNodes(loopNode, "Segment@id=LS");
                    for (JSONObject loopSegment : loopSegments)
                    {
                        List<JSONObject> loopElements = GetNextNodes(loopSegment, "Element@id=LS01");
                        if (loopElements.size() > 0)
                        {
                            JSONObject loopElement = loopElements.get(0);
                            // LS01 text is shown in brackets at a larger font, as a heading over
                            // the loop's segments.
                            returnString += ("&ensp;" + "<font size=\"4\" color=\"black\">[" + escapeHtml(loopElement.get("#text")) + "]</font><br />");
                        }
                    }
                    // Loop segments are indented one step deeper than the segments at EB level.
                    returnString += getSegmentHtml(loopNode, "Segment@id=NM1", "&ensp;&ensp;");
                    returnString += getSegmentHtml(loopNode, "Segment@id=N3", "&ensp;&ensp;");
                    returnString += getSegmentHtml(loopNode, "Segment@id=N4", "&ensp;&ensp;");
                    returnString += getSegmentHtml(loopNode, "Segment@id=PER", "&ensp;&ensp;");
                    returnString += getSegmentHtml(loopNode, "Segment@id=PRV", "&ensp;&ensp;");
                }
                returnString += "<br />";
            }
        }

        return returnString;
    }



    private String getSegmentString(JSONObject loopNode, String attrName) throws JSONException
    {
        String returnString = "";
        // attrName is a level spec for GetNextNodes, and the format is chosen by how the spec
        // ends. A spec that has filters after the tag, such as Segment@id=DTP@key=value, falls
        // through to the generic format.
        List<JSONObject> loopSegments = GetNextNodes(loopNode,	attrName);

        if (attrName.endsWith("DTP"))
        {
            // Each DTP prints as "name: ", then the DTP01 text followed by ::, then the remaining
            // element texts, with DTP02 skipped. Example: DTP01 X, DTP02 F, DTP03 Y give "name: ",
            // a tab, then "X::Y".
            for (JSONObject loopSegment : loopSegments)
            {
                returnString += (loopSegment.get("@name") + ": ");
                List<JSONObject> dtpElements = GetNextNodes(loopSegment, "Element");
                for (JSONObject loopElement : dtpElements)
                {
                    // get throws JSONException for an element without @id.
                    if (loopElement.get("@id").equals("DTP02"))
                        continue;
                    else if (loopElement.get("@id").equals("DTP01"))
                    {
                        returnString += ("\t" + loopElement.get("#text") + "::");
                    } else {
                        returnString += loopElement.get("#text");
                    }
                }
                returnString += System.getProperty("line.separator");
            }
        }
        else if (attrName.endsWith("HSD"))
        {
            // Prints HSD06, then HSD03 when present, then HSD05 on one line. A missing HSD06 or
            // HSD05 prints as null, and the other HSD elements are ignored.
            for (JSONObject loopSegment : loopSegments)
            {
                List<JSONObject> hsdElements = GetNextNodes(loopSegment, "Element");
                String hsd03 = null;
                String hsd05 = null;
                String hsd06 = null;

                for (JSONObject loopElement : hsdElements)
                {
                    if (loopElement.get("@id").equals("HSD03"))
                        hsd03 = loopElement.getString("#text");
                    else if (loopElement.get("@id").equals("HSD05"))
                        hsd05 = loopElement.getString("#text");
                    else if (loopElement.get("@id").equals("HSD06"))
                        hsd06 = loopElement.getString("#text");

                }
                returnString += (hsd06 + " " + ((hsd03 != null)? (hsd03 + " ") : "") + hsd05 + System.getProperty("line.separator"));
            }
        }
        else{
            // Prints the segment name on its own line, then one tab-indented "name: text" line per
            // Element child.
            for (JSONObject loopSegment : loopSegments)
            {
                returnString += (loopSegment.get("@name") + ": " + System.getProperty("line.separator"));
                List<JSONObject> loopElements = GetNextNodes(loopSegment, "Element");
                for (JSONObject loopElement : loopElements)
                {
                    returnString += ("\t" + loopElement.get("@name") + ": " + loopElement.get("#text") + System.getProperty("line.separator"));
                }
            }
        }

        return returnString;
    }




    private String getSegmentHtml(JSONObject loopNode, String attrName, String indent) throws JSONException
    {
        String returnString = "";
        // Branches the same way as getSegmentString, but writes HTML with escaped values and the
        // given indent prefix.
        List<JSONObject> loopSegments = GetNextNodes(loopNode,	attrName);

        if (attrName.endsWith("DTP"))
        {
            for (JSONObject loopSegment : loopSegments)
            {
                returnString += (indent + "<font size=\"3\" color=\"black\">" + escapeHtml(loopSegment.get("@name")) + "</font>: ");
                List<JSONObject> dtpElements = GetNextNodes(loopSegment, "Element");
                String dateFormat = "";
                // DTP02 sets dateFormat, which applies only to date elements that follow it in the
                // array. A date element that comes before DTP02, or whose format is neither RD8
                // nor D8, prints nothing.
                for (JSONObject loopElement : dtpElements)
                {
                    if (loopElement.get("@id").equals("DTP02"))
                    {
                        dateFormat = (String)loopElement.get("@code");
                    }
                    else if (loopElement.get("@id").equals("DTP01"))
                    {
                        // DTP01 text appears in parentheses, with the indent written again before
                        // it.
                        returnString += (indent + "(" + escapeHtml(loopElement.get("#text")) + ") ");
                    } else {
                        String dateString = (String)loopElement.get("#text");
                        if ("RD8".equals(dateFormat))
                        {
                            // RD8 is a range split on "-": yyyyMMdd-yyyyMMdd is rewritten as
                            // MM/dd/yyyy-MM/dd/yyyy. Any parse failure, or a string with no "-",
                            // falls back to the escaped raw text.
                            String[] range = dateString.split("-");
                            SimpleDateFormat ymd = new SimpleDateFormat("yyyyMMdd");
                            try
                            {
                                Date dateFrom = ymd.parse(range[0]);
                                Date dateTo = ymd.parse(range[1]);
                                SimpleDateFormat mdy = new SimpleDateFormat("MM/dd/yyyy");
                                String strFromDate = mdy.format(dateFrom);
                                String strToDate = mdy.format(dateTo);
                                // Formatted dates hold only digits, / and -, so they are not
                                // escaped.
                                returnString += strFromDate + "-" + strToDate;
                            }
                            catch (Exception e)
                            {
                                returnString += escapeHtml(dateString);
                            }
                        }
                        else if ("D8".equals(dateFormat))
                        {
                            // D8 is a single yyyyMMdd date, reformatted to MM/dd/yyyy with the
                            // same fallback.
                            SimpleDateFormat ymd = new SimpleDateFormat("yyyyMMdd");
                            try
                            {
                                Date date = ymd.parse(dateString);
                                SimpleDateFormat mdy = new SimpleDateFormat("MM/dd/yyyy");
                                String strDate = mdy.format(date);
                                returnString += strDate;
                            }
                            catch (Exception e)
                            {
                                returnString += escapeHtml(dateString);
                            }
                        }
                    }

                }
                returnString += "<br />";
            }
        }
        else if (attrName.endsWith("HSD"))
        {
            // The HSD heading uses the first segment's name once instead of repeating it for every
            // segment.
            if (loopSegments.size() > 0)
                returnString += (indent + "<font size=\"3\" color=\"black\">" + escapeHtml(loopSegments.get(0).get("@name")) + "</font>:<br />");
            for (JSONObject loopSegment : loopSegments)
            {
                List<JSONObject> hsdElements = GetNextNodes(loopSegment, "Element");

                String hsd01 = null;
                String hsd02 = null;
                String hsd03 = null;
                String hsd05 = null;
                String hsd06 = null;

                for (JSONObject loopElement : hsdElements)
                {
                    if (loopElement.get("@id").equals("HSD01"))
                        hsd01 = loopElement.getString("#text");
                    else if (loopElement.get("@id").equals("HSD02"))
                        hsd02 = loopElement.getString("#text");
                    else if (loopElement.get("@id").equals("HSD03"))
                        hsd03 = loopElement.getString("#text");
                    else if (loopElement.get("@id").equals("HSD05"))
                        hsd05 = loopElement.getString("#text");
                    else if (loopElement.get("@id").equals("HSD06"))
                        hsd06 = loopElement.getString("#text");
                }

                // HSD02 takes precedence: with it the line is HSD02, optional HSD01, then HSD05;
                // without it the line is HSD06, optional HSD03, then HSD05. A segment with neither
                // HSD02 nor HSD06 is left out, and a missing HSD05 prints as null.
                if (hsd02 != null)
                {
                    returnString += (indent + "&ensp;" + escapeHtml(hsd02) + " "
                            + ((hsd01 != null)? (escapeHtml(hsd01) + " ") : "")
                            + escapeHtml(hsd05) + "<br />");
                } else if (hsd06 != null){
                    returnString += (indent + "&ensp;" + escapeHtml(hsd06) + " "
                            + ((hsd03 != null)? (escapeHtml(hsd03) + " ") : "")
                            + escapeHtml(hsd05) + "<br />");
                }

            }
        } else
        {
            // Each segment name becomes a heading, followed by one "name: text" line per Element
            // child, indented one en space further.
            for (JSONObject loopSegment : loopSegments)
            {
                returnString += (indent + "<font size=\"3\" color=\"black\">" + escapeHtml(loopSegment.get("@name")) + "</font>:<br />");
                List<JSONObject> loopElements = GetNextNodes(loopSegment, "Element");
                for (JSONObject loopElement : loopElements)
                {
                    returnString += (indent + "&ensp;" + "<font size=\"3\" color=\"black\">" + escapeHtml(loopElement.get("@name")) + "</font>: "
                            + escapeHtml(loopElement.get("#text")) + "<br />");
                }
            }
        }

        return returnString;
    }
}
