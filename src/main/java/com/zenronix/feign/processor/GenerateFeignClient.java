/*
 * Marks classes for which the processor generates a FeignClient interface; the marker is kept only
 * in source.
 */
package com.zenronix.feign.processor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.SOURCE)
public @interface GenerateFeignClient {
}
