// Stand-in for Synthetica Addons' de.javasoft.swing.SystemMonitor (commercial, served by no registry): samples its
// collectors every second, draws their recent percentages as lines over a grid and shows the captions as tooltip.
package de.javasoft.swing;

import de.javasoft.synthetica.addons.systemmonitor.CollectorFactory.Collector;

import java.awt.Color;
import java.awt.Graphics;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.Timer;

public class SystemMonitor extends JComponent {

	private static final Color[] COLORS = { Color.green.darker(), Color.blue, Color.red };

	private final LinkedHashMap<String, Collector> collectors = new LinkedHashMap<String, Collector>();
	private final LinkedHashMap<String, LinkedList<double[]>> samples = new LinkedHashMap<String, LinkedList<double[]>>();
	private final LinkedHashMap<String, String> captions = new LinkedHashMap<String, String>();
	private int gridSize = 4;
	private boolean popupEnabled = false;

	public SystemMonitor() {
		Timer timer = new Timer(1000, e -> collect());
		timer.setInitialDelay(0);
		timer.start();
	}

	public void addCollector(String id, Collector collector) {
		collectors.put(id, collector);
		samples.put(id, new LinkedList<double[]>());
	}

	/** format: a String.format pattern in which %{value}, %{maxValue} and %{percentValue} stand for the sample */
	public void addCaption(String id, String label, String format, boolean visible) {
		if (visible) {
			captions.put(id, label + " " + format.replace("%{value}", "%1$").replace("%{maxValue}", "%2$").replace("%{percentValue}", "%3$"));
		}
	}

	public void setSpotlightEnabled(boolean enabled) {
		// the stand-in draws no spotlight
	}

	public void setGridSize(int gridSize) {
		this.gridSize = gridSize;
	}

	public void setPopupEnabled(boolean enabled) {
		popupEnabled = enabled;
	}

	private static double percent(double[] v) {
		return v[1] > 0 ? v[0] * 100 / v[1] : 0;
	}

	private void collect() {
		for (String id : collectors.keySet()) {
			LinkedList<double[]> list = samples.get(id);
			list.add(collectors.get(id).sample());
			if (list.size() > 200) {
				list.removeFirst();
			}
		}
		if (popupEnabled) {
			StringBuilder sb = new StringBuilder("<html>");
			for (String id : captions.keySet()) {
				double[] v = samples.get(id).getLast();
				sb.append(String.format(captions.get(id), v[0], v[1], percent(v))).append("<br>");
			}
			setToolTipText(sb.append("</html>").toString());
		}
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		int w = getWidth(), h = getHeight();
		g.setColor(Color.black);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.darkGray);
		for (int x = 0; x < w; x += gridSize) {
			g.drawLine(x, 0, x, h);
		}
		for (int y = 0; y < h; y += gridSize) {
			g.drawLine(0, y, w, y);
		}
		int c = 0;
		for (LinkedList<double[]> list : samples.values()) {
			g.setColor(COLORS[c++ % COLORS.length]);
			int x = w - list.size(), prevY = -1;
			for (double[] v : list) {
				int y = h - 1 - (int) (percent(v) / 100 * (h - 1));
				if (prevY >= 0) {
					g.drawLine(x - 1, prevY, x, y);
				}
				prevY = y;
				x++;
			}
		}
	}
}
