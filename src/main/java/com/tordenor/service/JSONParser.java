package com.tordenor.service;

/*
 *
 * json parser used by UserFunctions
 *
 * */
public class JSONParser {

    public JSONParser() {
    }
}
