package com.wellebex.business.processor;

/** Answers an open-API request by key. */
public interface OpenAPIProcessor {
    Object process(String key, Object arg);
}
