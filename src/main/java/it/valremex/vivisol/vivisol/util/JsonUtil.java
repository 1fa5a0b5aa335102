/*
 * Turns a Credentials object into a JSON string: user fields at the top level, then an
 * "activities" array, where each activity has its own fields and an "images" array of objects
 * holding base64 photos. If any put throws JSONException, it returns null.
 */
package it.valremex.vivisol.vivisol.util;

import it.valremex.vivisol.vivisol.object.Activity;
import it.valremex.vivisol.vivisol.object.Credentials;
import it.valremex.vivisol.vivisol.object.Image;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    public String toJSon(Credentials creds) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            // A null getter value leaves its key out, because org.json removes a key that is put
            // with null.
            jsonObj.put("name", creds.getName());
            jsonObj.put("surname", creds.getSurname());
            jsonObj.put("email", creds.getEmail());
            jsonObj.put("imei", creds.getImei());
            jsonObj.put("role", creds.getRole());
            JSONArray jsonArrActivity = new JSONArray();
            JSONObject acObj;
            // A null activities or images list throws NullPointerException, which the
            // JSONException handler does not catch.
            for(Activity ac : creds.getActivities()){
                acObj = new JSONObject();
                acObj.put("surname", ac.getSurname());
                acObj.put("name", ac.getName());
                acObj.put("fiscalCode", ac.getFiscalCode());
                // The city is written under the key "citta", so consumers must read that key.
                acObj.put("citta", ac.getCity());
                acObj.put("startDate", ac.getStartDate());
                acObj.put("endDate", ac.getEndDate());
                acObj.put("duration", ac.getDuration());
                acObj.put("type", ac.getType());
                acObj.put("notes", ac.getNotes());
                acObj.put("isDurationModified", ac.getIsDurationModified());
                acObj.put("isFiscalCodeModified", ac.getIsFiscalCodeModified());
                JSONArray jsonArrImage = new JSONArray();
                JSONObject imObj;
                ArrayList<Image> images = ac.getImages();
                if(images.size() > 0){
                    for(Image img : images){
                        imObj = new JSONObject();
                        imObj.put("base64Image", img.getPhoto());
                        jsonArrImage.put(imObj);
                    }
                }
                // This is put even when there are no images, so every activity has an "images"
                // key.
                acObj.put("images", jsonArrImage);
                jsonArrActivity.put(acObj);
            }
            jsonObj.put("activities", jsonArrActivity);

        } catch (JSONException e) {
            e.printStackTrace();
            // Any failure discards the partly built object, so callers must handle a null result.
            return null;
        }

        return jsonObj.toString();
    }
}
