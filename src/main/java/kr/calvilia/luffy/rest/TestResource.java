/*
 * Declares an empty TestResource class with no members or annotations.
 */
package kr.calvilia.luffy.rest;

public class TestResource {
}
