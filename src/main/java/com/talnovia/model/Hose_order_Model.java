/*
 * Plain holder for one hose field entry: ids, a field name, a position index, a search string and
 * a serial number. It has no behaviour beyond getters and setters.
 */
package com.talnovia.model;

public class Hose_order_Model {

    /**
     * The id and name Strings have no initializer and read null until they are set, while
     * strSearch and serialNo start empty.
     */
    String hosenFieldId;
    String hosesFieldName;
    String hosenProductFieldId;
    /**
     * A primitive int, so it reads 0 until setIndex is called.
     */
    int index;

    String strSearch="";
    String serialNo = "";

    public String getHosenFieldId() {
        return hosenFieldId;
    }

    public void setHosenFieldId(String hosenFieldId) {
        this.hosenFieldId = hosenFieldId;
    }

    public String getHosesFieldName() {
        return hosesFieldName;
    }

    public void setHosesFieldName(String hosesFieldName) {
        this.hosesFieldName = hosesFieldName;
    }

    public String getHosenProductFieldId() {
        return hosenProductFieldId;
    }

    public void setHosenProductFieldId(String hosenProductFieldId) {
        this.hosenProductFieldId = hosenProductFieldId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getStrSearch() {
        return strSearch;
    }

    public void setStrSearch(String strSearch) {
        this.strSearch = strSearch;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
