/*
 * Gson deserializer that picks the concrete Call subclass from the object's "type" field. The
 * field is compared with the enum name SaveFormCall, and every other value is read as a
 * SaveFileCall. The context then fills in the chosen class from the same JSON.
 */
package com.evlalor.cashew.forms.callstack;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * {@link JsonDeserializer} that guess the class of
 * given object
 */
public class CallDeserializer implements JsonDeserializer<Call> {

    @Override
    public Call deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement type = jsonObject.get("type");

        return type.getAsString().equals(Call.CallType.SaveFormCall.toString()) ?
                (Call) context.deserialize(json, SaveFormCall.class) :
                (Call) context.deserialize(json, SaveFileCall.class);
    }
}
