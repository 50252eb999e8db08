/*
 * Serializable container that pairs a list of tests with a list of results plus one index. Its
 * plain getters and setters store and return the given lists themselves, not copies.
 */
package com.solmetor.app.android.core.test;

import java.io.Serializable;
import java.util.ArrayList;

public class SystemTestsData implements Serializable
{

    private ArrayList<SystemTest> tests;

    private ArrayList<SystemTestResult> results;
    /**
     * Starts at -1 until setOneResultIndex is called.
     */
    private int oneResultIndex = -1;

    public SystemTestsData() {
    }

    public ArrayList<SystemTest> getTests() {
        return tests;
    }

    public void setTests(ArrayList<SystemTest> tests) {
        this.tests = tests;
    }

    public ArrayList<SystemTestResult> getResults() {
        return results;
    }

    public void setResults(ArrayList<SystemTestResult> results) {
        this.results = results;
    }

    public int getOneResultIndex() {
        return oneResultIndex;
    }

    public void setOneResultIndex(int oneResultIndex) {
        this.oneResultIndex = oneResultIndex;
    }
}
