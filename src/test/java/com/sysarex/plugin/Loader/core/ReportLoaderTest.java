package com.sysarex.plugin.Loader.core;

import static com.sysarex.plugin.Loader.core.ReportFiles.utc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysarex.futurelib.backtester.SymbolInfo;
import com.sysarex.lib.language.L;
import com.sysarex.lib.loader.AdvancedLoadSettings;
import com.sysarex.lib.loader.LoadCache;
import com.sysarex.lib.loader.LoadException;
import com.sysarex.lib.plugin.SQPluginManager;
import com.sysarex.lib.results.SQOrder;
import com.sysarex.lib.results.SQOrderList;
import com.sysarex.lib.results.SQResult;
import com.sysarex.lib.results.SQResultsGroup;
import com.sysarex.lib.scripter.Program;
import com.sysarex.lib.scripter.ProgramInterface;
import com.sysarex.lib.time.SQTime;
import com.sysarex.plugin.Loader.EAADefaultAdvancedPanel;
import com.sysarex.plugin.Loader.EAALoaderPlugin;

import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each report format loaded through Program "Loader", as a script or the load dialog does. */
class ReportLoaderTest {

	@TempDir
	static Path dir;

	static ProgramInterface loader;

	@BeforeAll
	static void start() throws Exception {
		ReportFiles.startLoaders(dir);
		loader = Program.get("Loader");
	}

	private static SQResultsGroup load(Path file) throws Exception {
		return (SQResultsGroup) loader.call("loadFile", file.toString());
	}

	@Test
	void mt5ReportWithTwoSymbols() throws Exception {
		SQResultsGroup g = load(ReportFiles.mt5(dir));

		assertEquals("mt5 test", g.getName());
		assertEquals(List.of("EURUSD", "GBPUSD", "Portfolio"), g.getResultKeysList());
		SQOrderList eur = g.getOrdersForResultKey("EURUSD");
		assertEquals(2, eur.size());
		// partial close: the closed trade has the closed volume, the rest is closed later
		assertEquals(0.10, eur.get(0).Size, 1e-9);
		assertEquals(10.0, eur.get(0).PL, 1e-9);
		assertEquals(-0.7, eur.get(0).CommSwap, 1e-9);
		assertEquals(0.20, eur.get(1).Size, 1e-9);
		assertEquals(-1.7, eur.get(1).CommSwap, 1e-9);
		assertEquals(utc("2023-01-02 10:00:00"), eur.get(0).OpenTime);
		assertEquals(utc("2023-01-03 09:00:00"), eur.get(1).CloseTime);
		assertEquals(2, g.getOrdersForResultKey("GBPUSD").get(0).Type);

		SQResult p = g.getResult("Portfolio");
		assertEquals(5000, p.getSettings().getDouble("InitialDeposit"), 1e-9);
		assertEquals(3, p.getNumberOfTrades());
		assertEquals(480.6, p.getNetProfit(), 1e-9);
		assertEquals(21.7, p.getMaxDrawdown(), 1e-9);
		assertEquals(-12.4, g.getResult("EURUSD").getNetProfit(), 1e-9);
		assertEquals(utc("2023-01-04 10:00:00"), ((SQTime) p.getSettings().getAll().get("DateTo")).getMilis());
		SymbolInfo si = g.getSymbolsTable().getSymbolInfoFor("EURUSD");
		assertEquals(100000, si.pointValue, 1e-9);
		assertEquals(0.0001, si.tickSize, 1e-12);

		// a close of both open orders (0.10 + 0.10) closes both; the next closes match the later order
		g = load(ReportFiles.mt5(dir, "mt5 close two.htm", deal(2, "in", "0.10", "1.10000") + deal(3, "in", "0.10", "1.20000") + deal(4, "out", "0.20", "1.25000")
				+ deal(5, "in", "0.30", "1.30000") + deal(6, "out", "0.10", "1.31000") + deal(7, "out", "0.20", "1.32000")));
		SQOrderList closed = g.getOrdersForResultKey("EURUSD");
		assertEquals(3, closed.size());
		assertEquals(0.20, closed.get(0).Size, 1e-9);
		assertEquals(1.30, closed.get(1).OpenPrice, 1e-9);
		assertEquals(0.20, closed.get(2).Size, 1e-9);
	}

	private static String deal(int no, String direction, String volume, String price) {
		return ReportFiles.tr("2023.01.0" + no + " 10:00:00", "" + no, "EURUSD", direction.equals("in") ? "buy" : "sell", direction, volume, price, "" + no, "0.00", "0.00", "1.00", "5 000.00", "");
	}

	@Test
	void jforexReportWithCommissionsByPreloadAndFinish() throws Exception {
		assertNull(loader.call("preloadFile", ReportFiles.jforex(dir).toString()));
		AdvancedLoadSettings als = (AdvancedLoadSettings) loader.call("getAdvancedLoadSettings", null);
		assertEquals(50000, als.getInitialDeposit(), 1e-9);
		als.setInitialDeposit(60000.0);
		SQResultsGroup g = (SQResultsGroup) loader.call("finishLoad", null);

		assertEquals(List.of("EUR/USD"), g.getResultKeysList());
		assertEquals(1, g.getResultsCount());
		SQOrderList orders = g.getOrdersForResultKey("Portfolio");
		assertEquals(4, orders.size());
		SQOrder comm = orders.get(0);
		assertEquals(27, comm.Type);
		assertEquals(-3.5, comm.CommSwap, 1e-9);
		assertEquals("first", orders.get(1).Comment);
		assertEquals(1, orders.get(1).Type);
		assertEquals(2, orders.get(3).Type);
		assertEquals(utc("2023-02-03 09:00:00"), orders.get(3).CloseTime);

		SQResult r = g.getResult("Portfolio");
		assertEquals(60000, r.getInitialDeposit(), 1e-9);
		assertEquals(2, r.getNumberOfTrades());
		assertEquals(144.0, r.getNetProfit(), 1e-9);
		assertEquals(10.0, r.getSettings().getDouble("Period"), 1e-9);

		// a report cut before its event log is refused, not loaded without its commissions
		Path cut = Files.writeString(dir.resolve("jforex cut.html"), Files.readString(ReportFiles.jforex(dir)).replaceAll("(?s)<h3>Event log.*", ""));
		assertTrue(assertThrows(Exception.class, () -> load(cut)).getMessage().contains("Cannot find 'Event log' table."));

		// two instruments and no commissions: the orders of both by close time, each with its own ticket
		String gbp = "<h2>Instrument GBP/USD</h2>\n<table></table><table></table>\n<table>" + ReportFiles.tr("Label", "Amount")
				+ ReportFiles.tr("IVF3", "0.1", "LONG", "1.25000", "1.25100", "100.00", "10.0", "2023-02-01 12:00:00", "2023-02-01 13:00:00", "third") + "</table>\n<h3>Event log";
		Path two = Files.writeString(dir.resolve("jforex two.html"), Files.readString(ReportFiles.jforex(dir)).replaceAll("<tr><td>[^<]*</td><td>Commissions</td>.*\n", "").replace("<h3>Event log", gbp));
		orders = load(two).getOrdersForResultKey("Portfolio");
		assertEquals(List.of("GBP/USD", "EUR/USD", "EUR/USD"), List.of(orders.get(0).Symbol, orders.get(1).Symbol, orders.get(2).Symbol));
		assertEquals(3, Set.of(orders.get(0).Ticket, orders.get(1).Ticket, orders.get(2).Ticket).size());
	}

	@Test
	void mt4StatementWithBalanceRows() throws Exception {
		SQResultsGroup g = load(ReportFiles.mt4(dir, "statement.htm", "1.10000"));

		assertEquals(List.of("eurusd", "gbpusd", "Portfolio"), g.getResultKeysList());
		SQOrderList eur = g.getOrdersForResultKey("eurusd");
		assertEquals(3, eur.size());
		assertEquals(-8.0, eur.get(0).CommSwap, 1e-9);
		assertEquals(3, eur.get(2).Type);
		assertEquals(eur.get(2).OpenTime, eur.get(2).OpenStopLimitTime);
		// the 12-cell row (no taxes and swap columns) is read
		assertEquals(100, g.getOrdersForResultKey("gbpusd").get(0).PL, 1e-9);

		SQResult p = g.getResult("Portfolio");
		assertEquals(20000, p.getInitialDeposit(), 1e-9);
		assertEquals(4, p.getNumberOfTrades());
		assertEquals(338.0, p.getNetProfit(), 1e-9);
		assertEquals(238.0, g.getResult("eurusd").getNetProfit(), 1e-9);
		assertEquals(104.0, p.getMaxDrawdown(), 1e-9);
	}

	@Test
	void multichartsXlsx() throws Exception {
		SQResultsGroup g = load(ReportFiles.multicharts(dir, "mc test.xlsx"));

		assertEquals(List.of("ES"), g.getResultKeysList());
		SQOrderList orders = g.getOrdersForResultKey("ES");
		assertEquals(2, orders.size());
		assertEquals(1, orders.get(0).Type);
		assertEquals(2.0, orders.get(0).Size, 1e-9);
		assertEquals(utc("2023-04-03 14:30:00"), orders.get(0).OpenTime, 1000);
		assertEquals(utc("2023-04-06 16:15:00"), orders.get(1).CloseTime, 1000);
		assertEquals(4030.0, orders.get(1).ClosePrice, 1e-9);

		SQResult r = g.getResult("Portfolio");
		assertEquals(100000, r.getInitialDeposit(), 1e-9);
		assertEquals(500.0, r.getNetProfit(), 1e-9);
		assertEquals(500.0, r.getMaxDrawdown(), 1e-9);
		// not a known symbol: recognized from the orders, to be checked by the user
		SymbolInfo si = g.getSymbolsTable().getSymbolInfoFor("ES");
		assertEquals(50, si.pointValue, 1e-9);
		assertTrue(g.getSymbolsTable().containsInfoRecognizedFromOrders());

		// the older binary format, which the loader also offers
		assertEquals(500.0, load(ReportFiles.multicharts(dir, "mc test.xls")).getResult("Portfolio").getNetProfit(), 1e-9);
	}

	/** EAALoaderClass.finishLoad: single result, all symbols as one result, grouping by comment, commission/swap choice. */
	@Test
	void finishLoadGroupingChoices() throws Exception {
		Path mt4 = ReportFiles.mt4(dir, "grouping.htm", "1.10000");
		AdvancedLoadSettings als = preload(mt4);
		als.setLoadType(1);
		als.setSymbol("AllAsOneSingleResult");
		als.setAddCommSwapToPL(false);
		SQResultsGroup g = (SQResultsGroup) loader.call("finishLoad", null);
		assertEquals(List.of("Portfolio"), g.getResultKeysList());
		assertEquals(4, g.getMainResult().getNumberOfTrades());
		assertEquals(350.0, g.getMainResult().getNetProfit(), 1e-9);

		als = preload(mt4);
		als.setLoadType(1);
		als.setSymbol("gbpusd");
		g = (SQResultsGroup) loader.call("finishLoad", null);
		assertEquals(List.of("gbpusd"), g.getResultKeysList());
		assertEquals(100.0, g.getMainResult().getNetProfit(), 1e-9);

		preload(mt4).setLoadType(1);
		assertEquals("You have to specify a symbol!", assertThrows(LoadException.class, () -> loader.call("finishLoad", null)).getMessage());

		als = preload(ReportFiles.jforex(dir));
		als.setPortfolioRecognition(2);
		g = (SQResultsGroup) loader.call("finishLoad", null);
		assertEquals(Set.of("first", "second", "commission", "Portfolio"), Set.copyOf(g.getResultKeysList()));
		assertEquals(200.0, g.getResult("first").getNetProfit(), 1e-9);
		assertEquals(144.0, g.getMainResult().getNetProfit(), 1e-9);
		assertEquals(50000, g.getMainResult().getInitialDeposit(), 1e-9);

		// by symbol and comment, with the separator in a comment
		als = preload(Files.writeString(dir.resolve("jforex pipe.html"), Files.readString(ReportFiles.jforex(dir)).replace(">first<", ">a|b<")));
		als.setPortfolioRecognition(3);
		g = (SQResultsGroup) loader.call("finishLoad", null);
		assertEquals(200.0, g.getResult("EUR/USD|a|b").getNetProfit(), 1e-9);

		// a plugin's finishLoad applies the settings it is given
		EAALoaderPlugin mt4Loader = SQPluginManager.getPlugins(EAALoaderPlugin.class).stream().filter(p -> SQPluginManager.getPluginName(p).equals("MT4 Statement loader")).findFirst().get();
		mt4Loader.init();
		AdvancedLoadSettings given = new AdvancedLoadSettings();
		given.setLoadType(1);
		given.setSymbol("gbpusd");
		assertEquals(List.of("gbpusd"), mt4Loader.finishLoad(mt4Loader.load(mt4.toString(), new LoadCache()), given).getResultKeysList());
	}

	private static AdvancedLoadSettings preload(Path file) throws Exception {
		loader.call("preloadFile", file.toString());
		return (AdvancedLoadSettings) loader.call("getAdvancedLoadSettings", null);
	}

	/** The comment grouping is offered only when the orders have different comments. */
	@Test
	void advancedPanelOffersCommentGrouping() {
		for (String second : new String[] { "A", "B" }) {
			SQResultsGroup g = new SQResultsGroup();
			SQOrderList orders = new SQOrderList();
			for (String c : new String[] { "A", second }) {
				SQOrder o = new SQOrder();
				o.Symbol = "EURUSD";
				o.Comment = c;
				orders.add(o);
			}
			SQResult r = new SQResult();
			r.setOrders(orders);
			g.addResult("EURUSD", r);
			EAADefaultAdvancedPanel panel = new EAADefaultAdvancedPanel(g);
			JCheckBox comment = (JCheckBox) ((Container) panel.getComponent(0)).getComponent(4);
			assertEquals(L.t("Comment"), comment.getText());
			assertEquals(second.equals("B"), comment.isEnabled());
		}
	}
}
