// Stand-in of the host's plug-in API, not the host itself: an XML element with attributes and children.
package com.treestar.lib.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SElement {

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<SElement> children = new ArrayList<>();

    public SElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setString(String key, String value) {
        attributes.put(key, value);
    }

    public void setBool(String key, boolean value) {
        setString(key, Boolean.toString(value));
    }

    public void setInt(String key, int value) {
        setString(key, Integer.toString(value));
    }

    public void setDouble(String key, double value) {
        setString(key, Double.toString(value));
    }

    public String getString(String key) {
        return attributes.get(key);
    }

    public String getString(String key, String defaultValue) {
        return attributes.getOrDefault(key, defaultValue);
    }

    public boolean getBool(String key) {
        return getBool(key, false);
    }

    public boolean getBool(String key, boolean defaultValue) {
        String value = attributes.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public int getInt(String key) {
        String value = attributes.get(key);
        return value == null ? 0 : Integer.parseInt(value);
    }

    public double getDouble(String key, double defaultValue) {
        String value = attributes.get(key);
        return value == null ? defaultValue : Double.parseDouble(value);
    }

    public SElement getChild(String childName) {
        return children.stream().filter(c -> c.name.equals(childName)).findFirst().orElse(null);
    }

    public List<SElement> getChildren() {
        return children;
    }

    public void addContent(SElement child) {
        children.add(child);
    }

    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder("<").append(name);
        attributes.forEach((k, v) -> xml.append(' ').append(k).append("=\"").append(escape(v)).append('"'));
        if (children.isEmpty()) {
            return xml.append("/>").toString();
        }
        xml.append('>');
        children.forEach(xml::append);
        return xml.append("</").append(name).append('>').toString();
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
