/*
 * Exercises the report generator end to end: each test writes sample CSV files into a temporary
 * folder, runs Main or ExcelUtils, then reopens the written workbook with Apache POI to check
 * sheet names, row counts and cell values. The report helper finds the single generated workbook
 * in a folder, and dataRows strips the header row before counting. The API-sheet test skips file
 * parsing and feeds hand-built PerfMetricsModel rows straight to ExcelUtils.
 */
package vn.calnovex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vn.calnovex.utils.ExcelUtils;
import vn.calnovex.utils.PerfMetricsModel;

class ReportTest {
    /**
     * Thirteen comma-separated columns; every data line in these tests supplies exactly thirteen
     * values to match.
     */
    private static final String HEADER = "Label,# Samples,Average,Median,90% Line,95% Line,99% Line,Min,Max,Error %,Throughput,Received KB/sec,Std. Dev.\n";

    /**
     * JUnit gives each test a fresh empty folder, so report() sees only the workbook from that
     * run.
     */
    @TempDir
    Path dir;

    @Test
    void writesReportOfEveryMatchingCsvUnderTheFolder() throws IOException {
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("20241201_123045_Load_Test_10C1R60S0D.jtl.csv"), HEADER
                + "login,100,120,110,200,250,300,50,400,1.50%,12.5,3.2,40.1\n"
                + "TOTAL,100,120,110,200,250,300,50,400,1.50%,12.5,3.2,40.1\n");
        Files.writeString(dir.resolve("sub/20241201_110000_Load_Test_5C1R60S0D.jtl.csv"), HEADER
                + "login,50,90,80,150,180,220,30,300,0.00%,8.1,2.0,20.5\n");
        // Same header, but the name lacks the .jtl.csv suffix, and the row counts below expect it
        // to be skipped.
        Files.writeString(dir.resolve("notes.csv"), HEADER + "x,1,1,1,1,1,1,1,1,1,1,1,1\n");

        Main.main(new String[]{dir.toString()});

        try (Workbook workbook = WorkbookFactory.create(report(dir).toFile())) {
            assertEquals("Result - Summary", workbook.getSheetName(0));
            assertEquals("Result - Graph", workbook.getSheetName(1));
            assertEquals("Result - Graph - API", workbook.getSheetName(2));
            for (Sheet sheet : workbook) {
                // Three data rows per sheet: two from the top-level file (login and TOTAL, so
                // TOTAL is kept) plus one from the sub folder, showing that subfolders are
                // searched and notes.csv is not.
                assertEquals(3, dataRows(sheet).size(), sheet.getSheetName());
            }
            Row small = dataRows(workbook.getSheet("Result - Summary")).stream()
                    .filter(r -> r.getCell(0).getStringCellValue().contains("5C")).findFirst().orElseThrow();
            assertEquals("20241201_110000_Load_Test_5C1R60S0D.jtl.csv", small.getCell(0).getStringCellValue());
            // The expected time is only the first fourteen characters of the file name, one short
            // of the full stamp.
            assertEquals("20241201_11000", small.getCell(1).getStringCellValue());
            assertEquals("Load_Test", small.getCell(2).getStringCellValue());
            assertEquals("5C1R60S0D", small.getCell(3).getStringCellValue());
            assertEquals("login", small.getCell(4).getStringCellValue());
            assertEquals(50.0, small.getCell(5).getNumericCellValue());
            // Column index 13 holds the error rate, with "0.00%" expected as the number 0.0.
            assertEquals(0.0, small.getCell(13).getNumericCellValue());
            Row large = dataRows(workbook.getSheet("Result - Graph")).stream()
                    .filter(r -> r.getCell(3).getStringCellValue().equals("10C1R60S0D")).findFirst().orElseThrow();
            // On the graph sheet the expected error column is index 9, and "1.50%" is read as 1.5.
            assertEquals(1.5, large.getCell(9).getNumericCellValue());
        }
    }

    @Test
    void readsResOfTheWorkingDirectoryWithNoArgument() throws IOException {
        Files.createDirectories(dir.resolve("res"));
        Files.writeString(dir.resolve("res/20241201_123045_Soak_1C1R60S0D.jtl.csv"), HEADER
                + "home,7,1,1,1,1,1,1,1,0%,1,1,1\n");
        String userDir = System.getProperty("user.dir");
        // Pointing user.dir at the temp folder lets the no-argument run look for res there; the
        // finally block restores it even if main throws, so later tests see the real working
        // directory.
        System.setProperty("user.dir", dir.toString());
        try {
            Main.main(new String[0]);
        } finally {
            System.setProperty("user.dir", userDir);
        }

        try (Workbook workbook = WorkbookFactory.create(report(dir.resolve("res")).toFile())) {
            List<Row> rows = dataRows(workbook.getSheet("Result - Summary"));
            assertEquals(1, rows.size());
            assertEquals("home", rows.get(0).getCell(4).getStringCellValue());
            assertEquals(7.0, rows.get(0).getCell(5).getNumericCellValue());
        }
    }

    @Test
    void apiSheetOrdersByKeyThenByConcurrency() throws IOException {
        // The inputs are out of order; the expected result sorts by the type_label key, then by
        // concurrency as a number, so 5C comes before 10C even though "10C" sorts first as text.
        List<PerfMetricsModel> models = new ArrayList<>();
        models.add(model("Soak", "login", "10C1R60S0D"));
        models.add(model("Load", "login", "10C1R60S0D"));
        models.add(model("Load", "login", "5C1R60S0D"));
        models.add(model("Load", "home", "20C1R60S0D"));
        HashMap<String, List<PerfMetricsModel>> data = new HashMap<>();
        data.put("all", models);
        Path file = dir.resolve("api.xlsx");

        ExcelUtils.getInstance().writeDataToExcel(file.toString(), data);

        try (Workbook workbook = WorkbookFactory.create(file.toFile())) {
            List<String> order = dataRows(workbook.getSheet("Result - Graph - API")).stream()
                    .map(r -> r.getCell(0).getStringCellValue() + " " + r.getCell(5).getStringCellValue())
                    .collect(Collectors.toList());
            assertEquals(List.of("Load_home 20C1R60S0D", "Load_login 5C1R60S0D",
                    "Load_login 10C1R60S0D", "Soak_login 10C1R60S0D"), order);
        }
        // A folder that does not exist is expected to yield an empty list rather than an
        // exception.
        assertTrue(ExcelUtils.getInstance().listAllCSVFiles(dir.resolve("missing").toString()).isEmpty());
    }

    /**
     * Every model shares the same testing time and metric values, so only type, label and scenario
     * can affect the sort; fileName simply reuses the scenario string.
     */
    private static PerfMetricsModel model(String type, String label, String scenario) {
        return PerfMetricsModel.builder().fileName(scenario).testingTime("20241201_12304").scenarioType(type)
                .label(label).testScenario(scenario).samples("1").average("1").median("1").line90("1").line95("1")
                .line99("1").min("1").max("1").error("0%").throughput("1").receivedKB("1").stdDev("1").build();
    }

    /**
     * Fails unless the folder holds exactly one file named report_ followed by digits and .xlsx,
     * then returns that file.
     */
    private static Path report(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            List<Path> reports = files.filter(f -> f.getFileName().toString().matches("report_\\d+\\.xlsx"))
                    .collect(Collectors.toList());
            assertEquals(1, reports.size());
            return reports.get(0);
        }
    }

    /**
     * Keeps every row after index 0, dropping the header; rows never created in the sheet are not
     * visited at all.
     */
    private static List<Row> dataRows(Sheet sheet) {
        List<Row> rows = new ArrayList<>();
        sheet.forEach(r -> {
            if (r.getRowNum() > 0) {
                rows.add(r);
            }
        });
        return rows;
    }
}
