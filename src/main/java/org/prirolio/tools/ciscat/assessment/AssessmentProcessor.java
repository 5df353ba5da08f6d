/*
 * Holds a queue of datastream collections and runs them one after another, notifying registered
 * listeners when each starts, when each completes and once when all are done. Collections are
 * queued without duplicates, keyed by case-insensitive id. Report settings, the data stream and
 * interactive values are pushed to or read from each collection's current datastream run, so these
 * calls work on whatever is queued at the time. Both lists are copy-on-write, so every for-each
 * loop walks a snapshot and never throws ConcurrentModificationException when another thread adds
 * to them. After the last run, the two shared remote sessions are disconnected if they were
 * initialized.
 */
package org.prirolio.tools.ciscat.assessment;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.prirolio.tools.ciscat.api.DatastreamCollection;
import org.prirolio.tools.ciscat.model.BenchmarkRun;
import org.prirolio.tools.ciscat.api.ResultContext;
import org.prirolio.tools.ciscat.core.InteractiveValue;
import org.prirolio.tools.ciscat.core.remote.AssessmentStatus;
import org.prirolio.tools.ciscat.impl.common.vmware.VMwareConnectionManager;
import org.prirolio.tools.ciscat.event.AssessmentListener;
import org.prirolio.tools.ciscat.gui.ReportSettings;

public final class AssessmentProcessor {
	private Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.base");
    /**
     * Queued collections in insertion order, which is also the order runAssessments runs them.
     */
    private CopyOnWriteArrayList<DatastreamCollection> collections;
    /**
     * Listeners are called in registration order; addListener does not check for duplicates, so a
     * listener added twice is notified twice.
     */
    private CopyOnWriteArrayList<AssessmentListener> listeners;

    public AssessmentProcessor()
    {
        collections = new CopyOnWriteArrayList<>();
        listeners = new CopyOnWriteArrayList<>();
    }

    /**
     * The whole queue is scanned even after a match. For example, adding "Bench-A" when "bench-a"
     * is queued leaves count() unchanged. The new collection's id is dereferenced, so it must not
     * be null.
     */
    public final void addCollection(DatastreamCollection assessmentSetup)
    {
        boolean matched = false;
        for(DatastreamCollection current : collections)
            if(assessmentSetup.getCollectionId().equalsIgnoreCase(current.getCollectionId()))
                matched = true;

        if(!matched)
        {
        	log.info("CiscatAssessmentProcessor::addCollection -- Adding collection '" + assessmentSetup.getCollectionName() + "' to assessment queue...");
            collections.add(assessmentSetup);
        }
    }

    /**
     * Each collection goes through the same fixed sequence: clear the stop flag, announce its
     * position, load components and initialize the run while the reporter records that phase's
     * times, then prepare and bracket execute() between the engine's beginEvaluation and
     * endEvaluation before finishing the run. allAssessmentsFinished runs once afterwards, even
     * when the queue is empty.
     */
    public final void runAssessments()
    {
        // The total is read once, while the loop bound re-reads the size. A collection added
        // during the run is still executed, but listeners keep receiving the original total.
        int num = collections.size();
        for(int i = 0; i < collections.size(); i++)
        {
            DatastreamCollection assessment = collections.get(i);
            if(assessment == null)
                continue;
            // Position is 1-based; the second of three collections reports (2, 3).
            int progress = i + 1;
            // Clearing the stop flag before each collection means a stop set during an earlier one
            // does not carry over.
            AssessmentStatus.getInstance().setStopped(false);
            for(AssessmentListener listener : listeners)
                listener.assessmentStarted(progress, num);

            ResultContext context = assessment.getCurrentDatastream();
            BenchmarkRun run = context.getRun();
            run.start();
            // These two timestamps bracket only component loading and initialization, and are
            // handed to the reporter as the span of that phase.
            Date reportStartDate = new Date();
            run.getReporter().reset();
            run.getReporter().setProgress(-1, "Loading Checklist Components...");
            context.loadComponents();
            run.initialize();
            Date reportEndDate = new Date();
            run.getReporter().setStatus("Done");
            run.getReporter().setTimes(reportStartDate, reportEndDate);
            run.prepareEvaluation();
            run.getEngine().beginEvaluation();
            assessment.execute();
            run.getEngine().endEvaluation();
            run.finish();
            notifyListenersComplete();
        }

        allAssessmentsFinished();
    }

    public final void addListener(AssessmentListener listener)
    {
        listeners.add(listener);
    }

    /**
     * The same settings object goes to every queued run; collections added later do not receive
     * it.
     */
    public final void applyReportSettings(ReportSettings reportSettings)
    {
        for(DatastreamCollection assessment : collections)
            assessment.getCurrentDatastream().getRun().setReportSettings(reportSettings);
    }

    public final void applyDataStream(DataStream dataStream)
    {
        for(DatastreamCollection assessment : collections)
            assessment.getCurrentDatastream().getRun().setDataStream(dataStream);
    }

    /**
     * Stops at the first run that reports interactive values; an empty queue gives false.
     */
    public final boolean hasInteractiveValues()
    {
        for(DatastreamCollection assessment : collections)
        {
            BenchmarkRun run = assessment.getCurrentDatastream().getRun();
            if(run.hasInteractiveValues())
                return true;
        }

        return false;
    }

    /**
     * Values are concatenated in queue order into a raw list. describeCollectionsDetailed casts
     * the same elements to InteractiveValue.
     */
    public final ArrayList collectInteractiveValues()
    {
        ArrayList values = new ArrayList();
        for(DatastreamCollection assessment : collections)
        {
            BenchmarkRun run = assessment.getCurrentDatastream().getRun();
            if(run.hasInteractiveValues())
                values.addAll(run.getInteractiveValues());
        }

        return values;
    }

    public final void resetInteractiveValues()
    {
        for(DatastreamCollection assessment : collections)
        {
            BenchmarkRun run = assessment.getCurrentDatastream().getRun();
            if(run.hasInteractiveValues())
                run.resetInteractiveValues();
        }
    }

    /**
     * One CRLF-terminated line "name, profile title" per run, or the single line "None" when the
     * queue is empty.
     */
    public final StringBuilder describeCollections()
    {
        StringBuilder builder = new StringBuilder();
        if(!collections.isEmpty())
        {
            for(DatastreamCollection assessment : collections)
            {
                BenchmarkRun run = assessment.getCurrentDatastream().getRun();
                builder.append(run.getName());
                builder.append(", ");
                builder.append(run.getProfile().getTitle());
                builder.append("\r\n");
            }

        } else
        {
            builder.append("None\r\n");
        }
        return builder;
    }

    /**
     * For each run, a "* name" line is followed by one "label: value" line per interactive value.
     * The label is the title, or the id when the title is empty, and the value is the user value,
     * or the default when the user value is empty. For example, title "", id "x", user value "",
     * default "5" gives "x: 5". An empty queue yields an empty builder, unlike
     * describeCollections.
     */
    public final StringBuilder describeCollectionsDetailed()
    {
        StringBuilder builder = new StringBuilder();
        if(!collections.isEmpty())
        {
            for(DatastreamCollection assessment : collections)
            {
                BenchmarkRun run = assessment.getCurrentDatastream().getRun();
                builder.append("* ").append(run.getName()).append("\r\n");
                if(run.hasInteractiveValues())
                {
                    for(Object value : run.getInteractiveValues())
                    {
                        InteractiveValue iv = (InteractiveValue)value;
                        String title = iv.getTitle();
                        String userValue = iv.getUserValue();
                        String defaultValue = iv.getDefaultValue();
                        builder.append((title != null && title.length() != 0 ? title : iv.getId()) + ": "
                                + (userValue != null && userValue.length() != 0 ? userValue : defaultValue) + "\r\n");
                    }

                } else
                {
                    builder.append("None\r\n");
                }
            }

        }
        return builder;
    }

    public final int count()
    {
        return collections.size();
    }

    /**
     * Listeners are removed as well, so they must be added again before the next run.
     */
    public final void clear()
    {
        collections.clear();
        listeners.clear();
    }

    private void notifyListenersComplete()
    {
        for(AssessmentListener listener : listeners)
            listener.assessmentComplete();
    }

    /**
     * Each session is disconnected only when its isInitialized reports true, so getInstance is not
     * reached for a session that was never set up.
     */
    private void allAssessmentsFinished()
    {
        AssessmentStatus.getInstance().setStopped(false);
        for(AssessmentListener listener : listeners)
            listener.allAssessmentsComplete();

        log.info("CiscatAssessmentProcessor::allAssessmentsFinished -- [START] Disconnecting PowerCLI connections...");
        if(VMwareConnectionManager.isInitialized())
            VMwareConnectionManager.getInstance().disconnect();
        log.info("CiscatAssessmentProcessor::allAssessmentsFinished -- [ END ] PowerCLI Disconnected...");
        
        log.info("CiscatAssessmentProcessor::allAssessmentsFinished -- [START] Disconnecting Powershell connections...");
        if(org.prirolio.tools.ciscat.core.connection.windows.powershell.PowershellSession.isInitialized())
        	org.prirolio.tools.ciscat.core.connection.windows.powershell.PowershellSession.getInstance().disconnect();
        log.info("CiscatAssessmentProcessor::allAssessmentsFinished -- [ END ] Powershell Disconnected...");
    }
}
