/*
 * Turns a TCC alarm JSON object into a TccAlarm whose data list holds one typed entry for each
 * usable element of its "alarms" array. The outer deserialize builds a Gson with the four nested
 * deserializers registered and reads each element's "type" string to choose the target class. The
 * matching nested deserializer then fills in defaults. Elements without a type are accepted only
 * when they carry the temperature fields. The asset fields are read last and passed with the list
 * to the TccAlarm constructor.
 */
package eu.ralvara.common.helper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import eu.ralvara.common.model.TccAlarm;
import eu.ralvara.common.model.TccAlarmData;
import eu.ralvara.common.model.TccCoolUnitAlarmData;
import eu.ralvara.common.model.TccEbsAlarmData;
import eu.ralvara.common.model.TccTemperatureAlarmData;
import eu.ralvara.common.model.TccTpmsAlarmData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TccAlarmDataGsonDeserializer implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject jsonObject = json.getAsJsonObject();
        List<TccAlarmData> dataList = new ArrayList<>();

        // A missing or non-array "alarms" value is not an error; the result then carries an empty
        // list.
        if(jsonObject.get("alarms") != null && jsonObject.get("alarms").isJsonArray()) {
            JsonArray alarms = jsonObject.get("alarms").getAsJsonArray();
            // The nested deserializers are inner classes, so they are created here from this
            // instance, and the Gson is rebuilt on every call.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(TccTemperatureAlarmData.class, new TccTemperatureAlarmDataGsonDeserializer())
                    .registerTypeAdapter(TccTpmsAlarmData.class, new TccTpmsAlarmDataGsonDeserializer())
                    .registerTypeAdapter(TccEbsAlarmData.class, new TccEbsAlarmDataGsonDeserializer())
                    .registerTypeAdapter(TccCoolUnitAlarmData.class, new TccCoolUnitAlarmDataGsonDeserializer())
                    .create();
            for (JsonElement e : alarms) {
                // Each element must be a JSON object. This conversion sits outside the try, so a
                // non-object element ends the whole call with an exception.
                JsonObject o = e.getAsJsonObject();
                String unit = null;
                if (o.has("type")) {
                    try {
                        // A non-primitive "type", or an element that fails to map, throws here and
                        // is caught below, which drops only that element. A type string other than
                        // the four known ones is skipped without notice.
                        unit = o.getAsJsonPrimitive("type").getAsString();
                        if ("tpms".equals(unit)) {
                            TccTpmsAlarmData value = gson.fromJson(e, TccTpmsAlarmData.class);
                            dataList.add(value);
                        } else if ("temp".equals(unit)) {
                            TccTemperatureAlarmData value = gson.fromJson(e, TccTemperatureAlarmData.class);
                            dataList.add(value);
                        } else if ("ebs".equals(unit)) {
                            TccEbsAlarmData value = gson.fromJson(e, TccEbsAlarmData.class);
                            dataList.add(value);
                        } else if ("coolunit".equals(unit)) {
                            TccCoolUnitAlarmData value = gson.fromJson(e, TccCoolUnitAlarmData.class);
                            dataList.add(value);
                        }
                    } catch (Exception ex) {
                        // alarms that cannot be parsed are skipped
                    }
                } else {
                    // without a type only temperature alarm data is expected
                    if (o.has("firstSensorName") && o.has("timestamp") && o.has("actualFirstTemperature")) {
                        // Goes through the registered temperature deserializer, so these entries
                        // get "temp" as their type.
                        final TccTemperatureAlarmData data = gson.fromJson(e, TccTemperatureAlarmData.class);
                        dataList.add(data);
                    }
                }
            }
        }
        // assetId, assetName and alarmDescription are required: if one is absent, get returns null
        // and the getAsString call throws.
        return new TccAlarm(jsonObject.get("assetId").getAsString(), jsonObject.get("assetName").getAsString(),
                jsonObject.get("alarmDescription").getAsString(), dataList);
    }

    /**
     * Each nested deserializer maps with a plain new Gson rather than the context or the outer
     * Gson. A Gson with this adapter registered would call it again for the same class and recurse
     * without end.
     */
    public class TccCoolUnitAlarmDataGsonDeserializer implements JsonDeserializer{
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final Gson gson = new Gson();
            return gson.fromJson(json, TccCoolUnitAlarmData.class);
        }
    }

    public class TccEbsAlarmDataGsonDeserializer implements JsonDeserializer{
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final Gson gson = new Gson();
            final TccEbsAlarmData data = gson.fromJson(json, TccEbsAlarmData.class);
            // Gson leaves the enum null when the name is absent or matches no constant. Both cases
            // become UNKOWN, so callers need not check for null.
            if(data.getSignalName() == null){
                data.setSignalName(TccEbsAlarmData.ebsSignalNames.UNKOWN);
            }
            return data;
        }
    }

    public class TccTpmsAlarmDataGsonDeserializer implements JsonDeserializer{
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final Gson gson = new Gson();
            final TccTpmsAlarmData data = gson.fromJson(json, TccTpmsAlarmData.class);
            // Same defaulting as for EBS: a missing or unmatched alarm type becomes UNKOWN.
            if (data.getTpmsAlarmType() == null) {
                data.setTpmsAlarmType(TccTpmsAlarmData.tpmsAlarmType.UNKOWN);
            }
            return data;
        }
    }

    public class TccTemperatureAlarmDataGsonDeserializer implements JsonDeserializer{
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final Gson gson = new Gson();
            final TccTemperatureAlarmData data = gson.fromJson(json, TccTemperatureAlarmData.class);
            // A null or empty type becomes "temp", the tag the outer method checks for, so
            // type-less elements look the same as tagged ones.
            if( data.getType() == null || data.getType().length() == 0){
                data.setType("temp");
            }
            return data;
        }
    }
}
