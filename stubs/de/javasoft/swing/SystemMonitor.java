// Stand-in for Synthetica Addons' de.javasoft.swing.SystemMonitor (commercial, served by no registry): samples its
// collectors every second, draws their recent percentages as lines over a grid and shows the captions as tooltip.
package de.javasoft.swing;

import de.javasoft.synthetica.addons.systemmonitor.CollectorFactory.Collector;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.Timer;

public class SystemMonitor extends JComponent {

	private static final Color[] COLORS = { Color.green.darker(), Color.blue, Color.red };
	private static final Pattern PLACEHOLDER = Pattern.compile("%\\{(\\w+)\\}");

	private final LinkedHashMap<String, Collector> collectors = new LinkedHashMap<String, Collector>();
	private final LinkedHashMap<String, LinkedList<Double>> history = new LinkedHashMap<String, LinkedList<Double>>();
	private final LinkedHashMap<String, String[]> captions = new LinkedHashMap<String, String[]>();
	private final LinkedHashMap<String, double[]> last = new LinkedHashMap<String, double[]>();
	private int gridSize = 4;
	private boolean popupEnabled = false;

	public SystemMonitor() {
		Timer timer = new Timer(1000, e -> collect());
		timer.setInitialDelay(0);
		timer.start();
	}

	public void addCollector(String id, Collector collector) {
		collectors.put(id, collector);
		history.put(id, new LinkedList<Double>());
	}

	public void addCaption(String id, String label, String format, boolean visible) {
		if (visible) {
			captions.put(id, new String[] { label, format });
		}
	}

	public void setSpotlightEnabled(boolean enabled) {
		// the stand-in draws no spotlight
	}

	public void setGridSize(int gridSize) {
		this.gridSize = Math.max(1, gridSize);
		repaint();
	}

	public void setPopupEnabled(boolean enabled) {
		popupEnabled = enabled;
	}

	private void collect() {
		for (String id : collectors.keySet()) {
			double[] v = collectors.get(id).sample();
			last.put(id, v);
			LinkedList<Double> h = history.get(id);
			h.add(v[1] > 0 ? v[0] / v[1] : 0);
			if (h.size() > 200) {
				h.removeFirst();
			}
		}
		setToolTipText(popupEnabled ? captionText() : null);
		repaint();
	}

	/** Captions with %{value}, %{maxValue}, %{percentValue} filled in, as HTML lines */
	private String captionText() {
		StringBuilder sb = new StringBuilder("<html>");
		for (String id : captions.keySet()) {
			double[] v = last.get(id);
			if (v == null) {
				continue;
			}
			Matcher m = PLACEHOLDER.matcher(captions.get(id)[1]);
			ArrayList<Object> args = new ArrayList<Object>();
			StringBuffer format = new StringBuffer();
			while (m.find()) {
				String name = m.group(1);
				args.add(name.equals("maxValue") ? v[1] : name.equals("percentValue") ? (v[1] > 0 ? v[0] * 100 / v[1] : 0) : v[0]);
				m.appendReplacement(format, "%");
			}
			m.appendTail(format);
			sb.append(captions.get(id)[0]).append(' ').append(String.format(format.toString(), args.toArray())).append("<br>");
		}
		return sb.append("</html>").toString();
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
		for (LinkedList<Double> h2 : history.values()) {
			g.setColor(COLORS[c++ % COLORS.length]);
			int x = w - h2.size(), prevY = -1;
			for (double p : h2) {
				int y = h - 1 - (int) (p * (h - 1));
				if (prevY >= 0) {
					g.drawLine(x - 1, prevY, x, y);
				}
				prevY = y;
				x++;
			}
		}
	}
}
