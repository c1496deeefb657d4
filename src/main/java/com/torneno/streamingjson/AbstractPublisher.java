/*
 * Subclasses call publishResults to store a value under the key and map last passed to
 * publishToMap, writing straight into the caller's map, since its reference is kept.
 */
package com.torneno.streamingjson;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractPublisher
{
  private String key="";
  private Map<String,Object> results = new HashMap<String,Object>();

  public void publishToMap(String key, Map<String,Object> results)
  {
    this.key=key;
    this.results=results;
  }

  protected void publishResults(Object value)
  {
    results.put(key,value);
  }
}
