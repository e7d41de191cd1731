/*
 * Serializable description of one effect parameter. In TextureParamFilter, key names the shader
 * uniform, type "value" or "texture" selects handling, defaultValue feeds float uniforms, and path
 * gives a relative image file.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import java.io.Serializable;

public class ValueParameter implements Serializable {

 private String name;
 private String key;
 private String type;

 private float maxValue;
 private float minValue;
 private float defaultValue;

 private String path;
 private float width;
 private float height;

 private int id;

 /**
  * Fixed so that serialized instances stay readable after compatible changes to this class.
  */
 private static final long serialVersionUID = 5799989159613562700L;

 public String getKey() {
  return key;
 }

 public String getType() {
  return type;
 }

 public float getDefaultValue() {
  return defaultValue;
 }

 public String getPath() {
  return path;
 }
}
