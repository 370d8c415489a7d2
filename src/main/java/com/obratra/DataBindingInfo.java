/*
 * Empty class in the app package, declaring no fields or methods.
 */
package com.obratra;

public class DataBindingInfo {
}
