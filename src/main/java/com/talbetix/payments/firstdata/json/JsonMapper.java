/*
 * Converts between JSON text and Java objects with Jackson, creating a fresh ObjectMapper on every
 * call so that no mapper settings are shared between calls.
 */
package com.talbetix.payments.firstdata.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class JsonMapper {
  public <Type> Type fromJson(String json, Class<Type> clazz) throws JsonParseException {
    try {
      ObjectMapper om = new ObjectMapper();
      return om.readValue(json, clazz);
    }
    catch(JsonParseException e) {
      // Parse errors are printed, then rethrown as the declared JsonParseException.
      e.printStackTrace();
      throw e;
    }
    catch(Exception e) {
      e.printStackTrace();
      // Any other exception, including checked mapping or IO errors, is printed and rethrown
      // unchanged through rethrow, so callers can receive it even though only JsonParseException
      // is declared.
      throw JsonMapper.<RuntimeException>rethrow(e);
    }
  }

  // Rethrows the given exception unchanged, without declaring its checked type.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> T rethrow(Throwable t) throws T {
    throw (T) t;
  }

  public String  toJson(Object value) throws IOException {
    ObjectMapper mapperObj = new ObjectMapper();
    // Null-valued properties are left out of the written JSON.
    mapperObj.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    OutputStream os = new BufferedOutputStream( baos  );
    mapperObj.writeValue( mapperObj.getFactory().createGenerator(os, JsonEncoding.UTF8),
            value );
    // Flushes the buffered stream so that every written byte reaches baos before its contents are
    // copied out.
    os.flush();
    return new String(baos.toByteArray());
  }
}
