/*
 * Holds process-wide mutable state in public static fields: service endpoint strings, a shared
 * bitmap, UI flags that start false, a counter that starts at 1 and one spinner list, so every
 * class reads and writes the same values.
 */
package com.talnovia.common;

import android.graphics.Bitmap;

import com.talnovia.model.SpinnerModel;

import java.util.ArrayList;

public class Constant {

    public static String baseUrl = "https://tracker-service.example/webservices";
    /**
     * Geocoding endpoint that returns JSON, stored separately from the service base address.
     */
    public static String geocodeUrl = "https://maps.google.com/maps/api/geocode/json";

    public static Bitmap bitmap;

    public static boolean btnAddNotes = false;
    public static boolean btnRecertify = false;
    public static boolean btnRemove = false;
    public static boolean btnRepair = false;
    public static boolean flag = false;
    public static boolean searchFlag = false;
    public static boolean mapFlag = false;
    public static String statusLoggedIn = "";
    public static int counter = 1;
    public static String HoseName = "";
    /**
     * Created once when the class loads and shared by all callers, so entries added anywhere stay
     * until something clears them.
     */
    public static ArrayList<SpinnerModel> spinnerList = new ArrayList<>();

}
