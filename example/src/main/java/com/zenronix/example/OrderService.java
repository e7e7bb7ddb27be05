/*
 * Empty class annotated with @GenerateFeignClient, giving the annotation processor input.
 */
package com.zenronix.example;

import com.zenronix.feign.processor.GenerateFeignClient;

@GenerateFeignClient
public class OrderService {
}
