package com.talnovia;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: the web-service stand-in on this machine, the launcher activity under
 * Robolectric, then the user's steps from -Dsteps (separated by ';'), printing each screen reached.
 * Steps: type ID TEXT | click ID | answer BUTTON | back | select ID POSITION | item ID POSITION |
 * date YYYY-MM-DD | scan CONTENTS | marker LAT,LNG | infowindow | wait SECONDS | remove-user NAME.
 * Run it with: mvn -q test -Dtest=Start -Dsteps="..."  (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Device device = new Device();
        try {
            System.out.println("Web-service stand-in at " + device.server.url());
            device.launch();
            System.out.print(device.describe());
            String steps = System.getProperty("steps", "");
            for (String step : steps.split(";")) {
                step = step.trim();
                if (step.isEmpty()) {
                    continue;
                }
                int asked = device.outside.size();
                run(device, step);
                System.out.println("> " + step);
                for (int i = asked; i < device.outside.size(); i++) {
                    System.out.println("Handed to another app: " + device.outside.get(i).intent);
                }
                System.out.print(device.describe());
            }
        } finally {
            device.stop();
        }
    }

    private static Activity run(Device device, String step) {
        String[] p = step.split(" ", 3);
        switch (p[0]) {
            case "type":
                return device.type(p[1], p.length > 2 ? p[2] : "");
            case "click":
                return device.click(p[1]);
            case "answer":
                return device.answer(step.substring(7));
            case "back":
                return device.back();
            case "select":
                return device.select(p[1], Integer.parseInt(p[2]));
            case "item":
                return device.item(p[1], Integer.parseInt(p[2]));
            case "date":
                String[] d = p[1].split("-");
                return device.pickDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2]));
            case "scan":
                return device.scan(p[1]);
            case "marker":
                String[] at = p[1].split(",");
                return device.marker(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
            case "infowindow":
                return device.infoWindow();
            case "wait":
                return device.waitFor(Long.parseLong(p[1]) * 1000);
            case "remove-user":
                device.server.removeUser(p[1]);
                return device.settle();
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
    }
}
