/*
 * Holds a province's id, name, area code and extras, and getOrCreate builds and keeps one such
 * value on the object it is called on.
 */
package ir.zenmelio.fiberman.redesign.mainServices.adslServices.addService;

import java.util.ArrayList;

public class Province {

    private Integer id;
    private String name;
    private ArrayList<Object> extras;
    private String areaCode;

    /**
     * Held per object, not static, so each new Province() starts with this field null.
     */
    private Province instance = null;

    public Province() {

    }

    private Province(Integer id, String name, String areaCode, ArrayList<Object> extras) {
        this.id = id;
        this.name = name;
        this.extras = extras;
        this.areaCode = areaCode;
    }

    /**
     * After the first call on the same object, the arguments are ignored and that first instance
     * is returned.
     */
    public Province getOrCreate(Integer id, String name, String areaCode, ArrayList<Object> extras) {
        if (instance == null) {
            instance = new Province(id, name, areaCode, extras);

        }
        return instance;
    }
}
