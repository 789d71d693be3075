/*
 * Carries one CSV row, all as strings. Lombok generates the builder that readCSV uses for the
 * metric fields, plus getters and setters, so createReport can fill the first four fields from the
 * file name afterwards.
 */
package vn.calnovex.utils;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@ToString
@Getter
@Setter
public class PerfMetricsModel {
    private String fileName;
    private String testScenario;
    private String testingTime;
    private String scenarioType;
    private String label;
    private String samples;
    private String average;
    private String median;
    private String line90;
    private String line95;
    private String line99;
    private String min;
    private String max;
    private String error;
    private String throughput;
    private String receivedKB;
    private String stdDev;
}
