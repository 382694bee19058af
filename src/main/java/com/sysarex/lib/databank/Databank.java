package com.sysarex.lib.databank;

import com.sysarex.lib.fitness.FitnessFunction;
import com.sysarex.lib.plugins.SQGlobalEvents;
import com.sysarex.lib.results.SQResultsGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A named store of strategy results (SQResultsGroup) with the results the user has selected.
 * Its views are told when the content or the selection is changed by the program.
 */
public class Databank {

	/** A view of the databank */
	public interface Listener {
		void databankChanged(Databank databank);
	}

	private final String name;
	private final ArrayList<SQResultsGroup> results = new ArrayList<SQResultsGroup>();
	private final ArrayList<SQResultsGroup> selected = new ArrayList<SQResultsGroup>();
	private final ArrayList<Listener> listeners = new ArrayList<Listener>();
	private FitnessFunction fitnessFunction = null;
	private int maximumResults = 0;

	public Databank(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public synchronized void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void add(SQResultsGroup result) {
		synchronized (this) {
			if (fitnessFunction == null) {
				results.add(result);
			} else {
				// kept ordered by fitness, best first, and to the best maximumResults
				int i = results.size();
				while (i > 0 && results.get(i - 1).getFitness() < result.getFitness()) i--;
				if (maximumResults > 0 && i >= maximumResults) return;
				results.add(i, result);
			}
			while (maximumResults > 0 && results.size() > maximumResults) {
				selected.remove(results.remove(results.size() - 1));
			}
		}
		fireChanged();
	}

	/** Results added from now on are ordered by the fitness they were given (SQResultsGroup.getFitness) */
	public synchronized void setFitnessFunction(FitnessFunction fitnessFunction) {
		this.fitnessFunction = fitnessFunction;
	}

	/** At most this many results are kept (0 = no limit) */
	public synchronized void setMaximumResults(int maximumResults) {
		this.maximumResults = maximumResults;
	}

	public void deleteAll() {
		synchronized (this) {
			results.clear();
			selected.clear();
		}
		fireChanged();
		SQGlobalEvents.getInstance().callChangeEvent("DatabankSelectionChanged", name);
	}

	public synchronized ArrayList<SQResultsGroup> getResults() {
		return new ArrayList<SQResultsGroup>(results);
	}

	public synchronized int getNumberOfResults() {
		return results.size();
	}

	public synchronized ArrayList<SQResultsGroup> getSelectedResults() {
		return new ArrayList<SQResultsGroup>(selected);
	}

	public synchronized int getNumberOfSelectedResults() {
		return selected.size();
	}

	/** Selection made by the user in a view */
	public void setSelectedResults(List<SQResultsGroup> list) {
		synchronized (this) {
			selected.clear();
			for (SQResultsGroup r : list) {
				if (results.contains(r)) {
					selected.add(r);
				}
			}
		}
		SQGlobalEvents.getInstance().callChangeEvent("DatabankSelectionChanged", name);
	}

	/** Makes the result the only selected one and shows it in the views */
	public void highlightStrategy(SQResultsGroup result) {
		setSelectedResults(List.of(result));
		fireChanged();
	}

	private void fireChanged() {
		ArrayList<Listener> list;
		synchronized (this) {
			list = new ArrayList<Listener>(listeners);
		}
		for (Listener l : list) {
			l.databankChanged(this);
		}
	}
}
