/*
 * Builds a status bar with a free-text status message on the left and a blank filler that
 * stretches. To its right it shows counters for simple strategies and portfolios, a system monitor
 * graph, a heap readout refreshed every second, and a button that requests garbage collection.
 * Callers update the display only through printStatus and printValue. The labels those two methods
 * write are created in init, which the constructor runs, so they exist from construction on. The
 * heap timer is started in init and is not stopped anywhere in this class.
 */
package com.sysarex.qa;

import com.sysarex.core.gui.panels.SQStatusBar;

import de.javasoft.swing.SystemMonitor;
import de.javasoft.synthetica.addons.SyntheticaAddonsUtilities;
import de.javasoft.synthetica.addons.systemmonitor.CollectorFactory;
import de.javasoft.synthetica.addons.systemmonitor.CollectorFactory.CollectorID;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.jdesktop.swingx.JXStatusBar;
import org.jdesktop.swingx.plaf.basic.BasicStatusBarUI;

public class QAStatusBar extends JXStatusBar implements SQStatusBar {

	private JLabel lblStatus;
	private JLabel lblPortfoliosCount;
	private JLabel lblSimpleStrCount;

	public QAStatusBar() {
		init();
	}

	@Override
	public void printStatus(String text) {
		lblStatus.setText(text);
	}

	@Override
	public void printValue(String key, String value) {
		// Only the keys "SimpleStrategies" and "Portfolios" are recognised, and any other key is
		// silently ignored. A null key throws NullPointerException because equals is called on it.
		if (key.equals("SimpleStrategies")) {
			lblSimpleStrCount.setText(value);

		} else if (key.equals("Portfolios")) {
			lblPortfoliosCount.setText(value);
		}
	}

	private void init() {
		// Turns off the UI's automatic separators so that only the vertical separators added
		// explicitly below divide the sections.
		putClientProperty(BasicStatusBarUI.AUTO_ADD_SEPARATOR, Boolean.FALSE);

		lblStatus = new JLabel("Ready");
		add(lblStatus);

		// The empty label with FILL takes all spare width. This keeps the status text at the left
		// and pushes the counters and monitors to the right edge.
		add(new JLabel(""), JXStatusBar.Constraint.ResizeBehavior.FILL);

		// One constraint with 5-pixel left and right insets is shared by every section added after
		// the filler.
		JXStatusBar.Constraint ct = new JXStatusBar.Constraint(new Insets(0, 5, 0, 5));
		add(new JSeparator(SwingConstants.VERTICAL), ct);
		add(new JLabel("Simple strategies:"), ct);
		lblSimpleStrCount = new JLabel("0");
		add(lblSimpleStrCount, ct);

		add(new JSeparator(SwingConstants.VERTICAL), ct);
		add(new JLabel("Portfolios:"), ct);
		lblPortfoliosCount = new JLabel("0");
		add(lblPortfoliosCount, ct);

		add(new JSeparator(SwingConstants.VERTICAL), ct);
		add(new JLabel("Monitor"), ct);
		add(createSystemMonitor(), ct);

		add(new JSeparator(SwingConstants.VERTICAL), ct);
		final JLabel heapLabel = new JLabel("Heap");
		add(heapLabel, ct);

		// The button disables itself, and a background thread asks for collection and waits 500
		// ms. The re-enable goes through invokeLater because Swing components must be changed on
		// the event dispatch thread. Disabling first stops repeated clicks from starting many
		// threads.
		final JButton gcButton = new JButton(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				final JButton b = (JButton) evt.getSource();
				b.setEnabled(false);
				new Thread() {
					@Override
					public void run() {
						System.gc();
						try {
							// An interrupt only shortens the pause; the button is re-enabled
							// either way.
							sleep(500);
						} catch (InterruptedException e) {
						}
						SwingUtilities.invokeLater(() -> b.setEnabled(true));
					}
				}.start();
			}
		});
		Icon icon = new ImageIcon(MainWindow.class.getResource("/com/sysarex/eaa4/trashcan.png"));
		gcButton.setIcon(icon);
		// The disabled icon is the same image at half opacity, so the button visibly dims during
		// the pause.
		gcButton.setDisabledIcon(SyntheticaAddonsUtilities.createAlphaIcon(icon, 0.5f));
		gcButton.setFocusable(false);
		gcButton.setContentAreaFilled(false);
		gcButton.setBorder(new EmptyBorder(0, 0, 0, 0));
		add(gcButton);

		Timer heapTimer = new Timer(1000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Used heap is total minus free, in MiB. For example, 256 MiB total and 96 MiB
				// free shows "Used: 160.00 MB".
				float free = Runtime.getRuntime().freeMemory() / 1024f / 1024f;
				float total = Runtime.getRuntime().totalMemory() / 1024f / 1024f;
				heapLabel.setText(String.format("Used: %.2f MB", total-free));
			}
		});
		// A zero initial delay fills the label at once instead of leaving "Heap" for the first
		// second. Coalescing merges queued ticks if the event thread falls behind.
		heapTimer.setInitialDelay(0);
		heapTimer.setCoalesce(true);
		heapTimer.start();
	}

	private SystemMonitor createSystemMonitor() {
		SystemMonitor monitor = new SystemMonitor();
		// The width is fixed at 80 pixels, and a height of 0 leaves the height to the status bar's
		// layout.
		monitor.setPreferredSize(new Dimension(80, 0));
		monitor.addCollector(CollectorID.PHYSICAL_MEMORY_USAGE.id, CollectorFactory.getFactory().createCollector(CollectorID.PHYSICAL_MEMORY_USAGE.id));
		monitor.addCollector(CollectorID.HEAP_MEMORY_USAGE.id, CollectorFactory.getFactory().createCollector(CollectorID.HEAP_MEMORY_USAGE.id));
		monitor.addCollector(CollectorID.CPU_USAGE.id, CollectorFactory.getFactory().createCollector(CollectorID.CPU_USAGE.id));
		// Each caption refers to a collector id registered just above, so the collectors must be
		// added before their captions.
		monitor.addCaption(CollectorID.CPU_USAGE.id, "CPU Usage:", "%{percentValue}.0f%%", true);
		monitor.addCaption(CollectorID.HEAP_MEMORY_USAGE.id, "Heap Usage:", "%{value},.2fMB / %{maxValue},.2fMB", true);
		monitor.addCaption(CollectorID.PHYSICAL_MEMORY_USAGE.id, "OS-Memory:", "%{value},.0fMB / %{maxValue},.0fMB", true);

		monitor.setSpotlightEnabled(false);
		monitor.setGridSize(4);
		monitor.setBorder(new LineBorder(new Color(0, 0, 0, 128)));
		monitor.setPopupEnabled(true);
		return monitor;
	}
}
