/*
 * Reads aggregate-report CSV files and writes their rows into a three-sheet Excel workbook.
 * listAllCSVFiles collects the paths, and createReport keeps only files whose names match the
 * expected pattern. For each of those, createReport parses the file through readCSV and stamps
 * every row with the name, time, type and scenario taken from the file name. writeDataToExcel then
 * lays that map out as a full summary sheet, a reduced graph sheet and a sheet regrouped by test
 * type and label. The class keeps no state besides its single eagerly created instance, and I/O
 * exceptions are logged rather than thrown.
 */
package vn.calnovex.utils;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelUtils {
    /**
     * This object is created when the class loads, and getInstance returns it; the private
     * constructor prevents any other instance.
     */
    public static ExcelUtils instance = new ExcelUtils();

    private ExcelUtils() {

    }

    /**
     * Parses one CSV file by column position. Each record after the first must carry at least 13
     * fields in the order label, samples, average, median, 90/95/99% lines, min, max, error,
     * throughput, received KB/s and std. dev. Values stay strings here and are converted only when
     * written to a sheet. If the file can't be opened or read, the exception is logged and the
     * rows gathered so far, possibly none, are returned.
     */
    public List<PerfMetricsModel> readCSV(String filePath) {
        List<PerfMetricsModel> metricsModels = new ArrayList<>();
        try (

            // create a reader
            Reader reader = new FileReader(filePath);

            // create csv parser
            CSVParser csvParser = new CSVParser(reader, CSVFormat.DEFAULT);
        ) {
            for (CSVRecord csvRecord : csvParser) {
                // Commons CSV numbers records from 1, so this drops only the first line, which is
                // taken as column titles; a file without a title line loses its first data row.
                if (csvRecord.getRecordNumber() == 1) {
                    continue;
                }

                PerfMetricsModel perfMetricsModel = PerfMetricsModel.builder()
                        .label(csvRecord.get(0))
                        .samples(csvRecord.get(1))
                        .average(csvRecord.get(2))
                        .median(csvRecord.get(3))
                        .line90(csvRecord.get(4))
                        .line95(csvRecord.get(5))
                        .line99(csvRecord.get(6))
                        .min(csvRecord.get(7))
                        .max(csvRecord.get(8))
                        .error(csvRecord.get(9))
                        .throughput(csvRecord.get(10))
                        .receivedKB(csvRecord.get(11))
                        .stdDev(csvRecord.get(12))
                        .build();

                metricsModels.add(perfMetricsModel);
            }
        } catch (IOException e) {
            Log.info("The exception is: " + e.getMessage());
        }

        return metricsModels;
    }

    /**
     * The sheets are created in the order Summary, Graph, then Graph - API, which is also their
     * tab order in the saved file. The workbook is then written to the given path, replacing any
     * file already there.
     */
    public void writeDataToExcel(String excelFilePath, HashMap<String, List<PerfMetricsModel>> data) {
        try {
            // Tạo workbook
            Workbook workbook = new XSSFWorkbook();

            createSummarySheet(workbook, data);

            createGraphSheet(workbook, data);

            createGraphSheetForSpecificRequest(workbook, data);

            // Ghi workbook ra file Excel
            FileOutputStream fos = new FileOutputStream(excelFilePath);
            workbook.write(fos);
            fos.close();
        } catch (IOException e) {
            Log.info("The exception is: " + e.getMessage());
        }
    }

    /**
     * Regroups every row from all files by scenario type plus label, so the same request from
     * different runs ends up together; for example, type Load with label Login gives the key
     * Load_Login. Groups are written in key order, each preceded by one blank row. Within a group,
     * rows are ordered by the number before the first C in the test scenario.
     */
    private void createGraphSheetForSpecificRequest(Workbook workbook, HashMap<String, List<PerfMetricsModel>> data) {
        Sheet sheet = workbook.createSheet("Result - Graph - API");

        HashMap<String, List<PerfMetricsModel>> dataGroupByTestType = new HashMap<>();
        data.forEach((key, value) -> {
            value.forEach(p -> {
                // create key name by label and scenario type
                String keyGroup = p.getScenarioType() + "_" + p.getLabel();

                if (dataGroupByTestType.containsKey(keyGroup)) {
                    dataGroupByTestType.get(keyGroup).add(p);
                } else {
                    List<PerfMetricsModel> list = new ArrayList<>();
                    list.add(p);
                    dataGroupByTestType.put(keyGroup, list);
                }
            });
        });

        // An AtomicInteger serves as a mutable row counter because the lambdas below can only
        // capture effectively final locals.
        AtomicInteger rowCount = new AtomicInteger(0);
        int col = 0;
        Row rowHeader = sheet.createRow(rowCount.getAndIncrement());
        rowHeader.createCell(col++).setCellValue("Key (Test Type + Label)");
        rowHeader.createCell(col++).setCellValue("Test Name");
        rowHeader.createCell(col++).setCellValue("Test Time");
        rowHeader.createCell(col++).setCellValue("Test Type");
        rowHeader.createCell(col++).setCellValue(MetricConst.Label.getName());
        rowHeader.createCell(col++).setCellValue("Test Scenario");
        rowHeader.createCell(col++).setCellValue(MetricConst.Samples.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Average.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Median.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Line90.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Line95.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Line99.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Min.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Max.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Error.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Throughput.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.ReceivedKB.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.StdDev.getName());

        // Copies the groups into a LinkedHashMap in ascending string order of key, so the forEach
        // below visits them in that order; the merge function never runs, because entry-set keys
        // are already unique.
        HashMap<String, List<PerfMetricsModel>> sortedData = dataGroupByTestType.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .collect(
                        Collectors.toMap(
                                Map.Entry::getKey,
                                Map.Entry::getValue,
                                (e1, e2) -> e1,
                                LinkedHashMap::new
                        )
                );

        sortedData.forEach((key, value) -> {
            // This skips a row to leave an empty line before each group; with the header in row 0,
            // the first group starts at row 2.
            rowCount.getAndIncrement();
            // sort
            value.sort((o1, o2) -> {
                int index1 = o1.getTestScenario().indexOf("C");
                int index2 = o2.getTestScenario().indexOf("C");

                return Integer.parseInt(o1.getTestScenario().substring(0, index1)) - Integer.parseInt(o2.getTestScenario().substring(0, index2));
            });
            value.forEach(p -> {
                int columnCount = 0;
                Row row = sheet.createRow(rowCount.getAndIncrement());
                row.createCell(columnCount++).setCellValue(key);
                row.createCell(columnCount++).setCellValue(p.getFileName());
                row.createCell(columnCount++).setCellValue(p.getTestingTime());
                row.createCell(columnCount++).setCellValue(p.getScenarioType());
                row.createCell(columnCount++).setCellValue(p.getLabel());
                row.createCell(columnCount++).setCellValue(p.getTestScenario());

                row.createCell(columnCount++).setCellValue(handleNumValue(p.getSamples()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getAverage()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getMedian()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getLine90()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getLine95()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getLine99()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getMin()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getMax()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getError()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getThroughput()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getReceivedKB()));
                row.createCell(columnCount).setCellValue(handleNumValue(p.getStdDev()));
            });
        });
    }

    /**
     * Writes a narrower view of 11 columns per row (names plus samples, percentile lines, error
     * and throughput), in one block per file with a blank row before each block. Blocks follow the
     * HashMap's iteration order, not file-name order.
     */
    private void createGraphSheet(Workbook workbook, HashMap<String, List<PerfMetricsModel>> data) {
        Sheet sheet = workbook.createSheet("Result - Graph");

        AtomicInteger rowCount = new AtomicInteger(0);
        Row rowHeader = sheet.createRow(rowCount.getAndIncrement());
        int col = 0;
        rowHeader.createCell(col++).setCellValue("Test Name");
        rowHeader.createCell(col++).setCellValue("Test Time");
        rowHeader.createCell(col++).setCellValue("Test Type");
        rowHeader.createCell(col++).setCellValue("Test Scenario");
        rowHeader.createCell(col++).setCellValue(MetricConst.Label.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Samples.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Line90.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Line95.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Line99.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Error.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Throughput.getName());

        data.forEach((key, value) -> {
            rowCount.getAndIncrement();
            value.forEach(p -> {
                int columnCount = 0;
                Row row = sheet.createRow(rowCount.getAndIncrement());
                row.createCell(columnCount++).setCellValue(p.getFileName());
                row.createCell(columnCount++).setCellValue(p.getTestingTime());
                row.createCell(columnCount++).setCellValue(p.getScenarioType());
                row.createCell(columnCount++).setCellValue(p.getTestScenario());
                row.createCell(columnCount++).setCellValue(p.getLabel());

                row.createCell(columnCount++).setCellValue(handleNumValue(p.getSamples()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getLine90()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getLine95()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getLine99()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getError()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getThroughput()));
            });
        });
    }

    /**
     * Writes every metric of every row in one block per source file, with a blank row before each
     * block; each data row fills the same 17 columns as the header. Values pass through
     * handleNumValue, so a non-numeric metric ends the run with a NumberFormatException that
     * writeDataToExcel does not catch.
     */
    private void createSummarySheet(Workbook workbook, HashMap<String, List<PerfMetricsModel>> data) {
        Sheet sheet = workbook.createSheet("Result - Summary");

        AtomicInteger rowCount = new AtomicInteger(0);
        int col = 0;
        Row rowHeader = sheet.createRow(rowCount.getAndIncrement());
        rowHeader.createCell(col++).setCellValue("Test Name");
        rowHeader.createCell(col++).setCellValue("Test Time");
        rowHeader.createCell(col++).setCellValue("Test Type");
        rowHeader.createCell(col++).setCellValue("Test Scenario");
        rowHeader.createCell(col++).setCellValue(MetricConst.Label.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Samples.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Average.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Median.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Line90.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Line95.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Line99.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Min.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Max.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Error.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.Throughput.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.ReceivedKB.getName());
        rowHeader.createCell(col++).setCellValue(MetricConst.StdDev.getName());

        data.forEach((key, value) -> {
            rowCount.getAndIncrement();
            value.forEach(p -> {
                int columnCount = 0;
                Row row = sheet.createRow(rowCount.getAndIncrement());
                row.createCell(columnCount++).setCellValue(p.getFileName());
                row.createCell(columnCount++).setCellValue(p.getTestingTime());
                row.createCell(columnCount++).setCellValue(p.getScenarioType());
                row.createCell(columnCount++).setCellValue(p.getTestScenario());
                row.createCell(columnCount++).setCellValue(p.getLabel());

                row.createCell(columnCount++).setCellValue(handleNumValue(p.getSamples()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getAverage()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getMedian()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getLine90()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getLine95()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getLine99()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getMin()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getMax()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getError()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getThroughput()));
                row.createCell(columnCount++).setCellValue(handleNumValue(p.getReceivedKB()));
                row.createCell(columnCount).setCellValue(handleNumValue(p.getStdDev()));
            });
        });
    }

    /**
     * Replaces every dot with a comma, so 12.5 becomes 12,5.
     */
    private String handleValue(String value) {
        return value.replace(".", ",");
    }

    /**
     * Strips percent signs before parsing, so an error value of 1.25% becomes 1.25. An empty or
     * non-numeric value throws NumberFormatException, and a null value throws
     * NullPointerException.
     */
    private Double handleNumValue(String value) {
        value = value.replace("%", "");
        return Double.parseDouble(value);
    }

    /**
     * Walks the folder and all of its subfolders, keeping regular files whose path ends in .csv,
     * matched case-sensitively. If the folder is missing or can't be read, the error is logged and
     * an empty list is returned, so the workbook gets headers only. The try-with-resources closes
     * the walk stream.
     */
    public List<String> listAllCSVFiles(String folderPath) {
        try (Stream<Path> walk = Files.walk(Paths.get(folderPath))) {
            return walk.filter(Files::isRegularFile)
                    .map(Path::toString)
                    .filter(f -> f.endsWith(".csv"))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            Log.info("The exception is: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Turns each CSV path into a list of rows keyed by the bare file name, silently skipping files
     * whose names don't match the pattern. Two paths with the same file name in different
     * subfolders share one key, so the later one replaces the earlier.
     */
    public HashMap<String, List<PerfMetricsModel>> createReport(List<String> csvFiles) {
        HashMap<String, List<PerfMetricsModel>> metricMaps = new HashMap<>();

        for (String csvFile : csvFiles) {
            // The file name is whatever follows the last / in the path.
            String[] parts = csvFile.split("/");
            // get file name from path
            String fileName = parts[parts.length - 1];

            // Regex: thời gian bắt đầu (8 số _ 5 số, bỏ qua 1 số tiếp theo), loại kịch bản,
            // kịch bản dạng <số>C<số>R<số>S<số>D, đuôi .jtl.csv
            String regex = "(\\d{8}_\\d{5})\\d{1}_([A-Za-z_]+)_(\\d+C\\d+R\\d+S\\d+D)\\.jtl\\.csv";
            // For 12345678_123456_Load_Test_50C1R2S3D.jtl.csv, the groups are 12345678_12345,
            // Load_Test and 50C1R2S3D. find() is used, so text before the matched part of the name
            // is allowed.
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(fileName);

            if (!matcher.find()) {
                continue;
            }

            String startDate = matcher.group(1);
            String scenarioType = matcher.group(2);
            String testScenario = matcher.group(3);

            List<PerfMetricsModel> detailMetrics = readCSV(csvFile);
            // The file-level fields are copied onto each row because the CSV itself holds only
            // per-label metrics.
            detailMetrics.forEach(p -> {
                p.setFileName(fileName);
                p.setTestScenario(testScenario);
                p.setTestingTime(startDate);
                p.setScenarioType(scenarioType);
            });
            metricMaps.put(fileName, detailMetrics);
        }

        return metricMaps;
    }

    public static ExcelUtils getInstance() {
        return instance;
    }
}
