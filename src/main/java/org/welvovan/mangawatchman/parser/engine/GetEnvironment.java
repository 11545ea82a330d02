package org.welvovan.mangawatchman.parser.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * Variables of the document being parsed (url, host, path, page, pagename) that template rules
 * refer to as {name}.
 */
public class GetEnvironment {
    public static final GetEnvironment getEnvironment = new GetEnvironment();

    final HashMap<String, String> vars = new HashMap<>();

    public synchronized void setVar(String name, String value){
        vars.put(name, value);
    }

    synchronized String apply(String s){
        for(Map.Entry<String, String> var : vars.entrySet()){
            s = s.replace("{" + var.getKey() + "}", var.getValue() != null ? var.getValue() : "");
        }
        return s;
    }
}
