/*
 * Declares an empty ScheduleResource class with no members or annotations.
 */
package kr.calvilia.luffy.rest;

public class ScheduleResource {
}
