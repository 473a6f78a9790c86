/*
 * Key-value store for context values, keyed either by a Prop's type name or by a plain string.
 * Both forms share one map, so a Prop and its toTypeName() string reach the same entry.
 */
package kd.fi.bd.model;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bd.model.schema.property.Prop;

public class Context implements IPropContext {

  private final Map<String, Object> repo;

  /**
   * The given map becomes the backing store as is, so later changes made through either reference
   * are seen by both.
   */
  public Context(Map<String, Object> source) {
    this.repo = source;
  }

  public Context() {
    this.repo = new HashMap<>(8);
  }

  @Override
  public Context registerContext(Prop prop, Object value) {
    this.repo.put(prop.toTypeName(), value);
    return this;
  }

  @Override
  public IPropContext registerContext(String prop, Object value) {
    this.repo.put(prop, value);
    return this;
  }

  @Override
  public Object query(Prop prop) {
    return this.repo.get(prop.toTypeName());
  }

  @Override
  public Object query(String prop) {
    return this.repo.get(prop);
  }

  protected Map<String, Object> getRepo() {
    return new HashMap<>(this.repo);
  }

  /**
   * The copy gets a new HashMap with the same entries, so its keys are independent but the value
   * objects are shared.
   */
  public Context copy() {
    return new Context(this.getRepo());
  }
}
