package LuiCollection;

import java.util.LinkedHashMap;

/**
 * Коллекция key/value в порядке добавления (колонки записи в порядке запроса)
 */
public class LuiCollection_2 extends LinkedHashMap<String, String> {

    // pName - имя коллекции, вызывающие передают ""
    public LuiCollection_2(String pName) {
        super();
    }

    public void Add_Element(String pKey, String pValue) {
        put(pKey, pValue);
    }
}
