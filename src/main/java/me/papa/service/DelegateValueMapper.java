/*
 * A Jackson value instantiator base that reports delegate creation as available and declares
 * JsonNode as the delegate type, so Jackson reads each value into a tree before passing it on. The
 * valueType and mapper are kept for subclasses, and getValueTypeDesc reports the full class name.
 */
package me.papa.service;

import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import com.fasterxml.jackson.databind.type.TypeFactory;

public abstract class DelegateValueMapper extends ValueInstantiator {
  protected CustomObjectMapper mapper;
  protected Class<?> valueType;

  public DelegateValueMapper(Class<?> valueType, CustomObjectMapper mapper) {
    this.valueType = valueType;
    this.mapper = mapper;
  }

  public boolean canCreateUsingDelegate() {
    return true;
  }

  public JavaType getDelegateType(DeserializationConfig config) {
    return TypeFactory.defaultInstance().constructType(JsonNode.class);
  }

  public CustomObjectMapper getMapper() {
    return this.mapper;
  }

  public String getValueTypeDesc() {
    return this.valueType.getName();
  }
}
