/*
 * Runs an ordered list of stages against one parameter map and gathers their output into a
 * DocViewResponse. execute throws IllegalStateException if setStages was never called. Each stage
 * receives the same parameters, plus the response as its IContentInfo so it can read streams that
 * earlier stages stored; its StageOutput is then stored under its content type. When the timer log
 * category is at info level, each stored stream is wrapped in a StatisticKeeperStream and stage
 * and total times are logged. The response is locked before it is returned.
 */
package no.zenlara.foundation.docview;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Pipeline implements IPipeline {

    private static final Log LOGGER = LogFactory.getLog(DocView.class);

    /**
     * Separate category whose info level switches on stream wrapping and timing.
     */
    private static final Log TIMER_LOGGER =
        LogFactory.getLog("no.zenlara.foundation.timer.docview");

    private String m_name = null;

    private List m_stages = null;


    public Pipeline() {       }



    public void setName(String name) {
        if ((name == null) || (name.length() == 0)) {
            throw new IllegalArgumentException(
                "The name property cannot be null or blank.");
        }
        m_name = name;
    }

    public void setStages(List stages) {
        if ((stages == null) || (stages.isEmpty())) {
            throw new IllegalArgumentException(
                "The stages property cannot be null or empty.");
        }
        for (ListIterator iter = stages.listIterator(); iter.hasNext();) {
            Object stage = iter.next();

            if (stage == null) {
                throw new IllegalArgumentException(
                    "The stages property cannot contain null objects.");

            } else if (!(stage instanceof IPipelineStage)) {
                throw new IllegalArgumentException(
                    "The stages property must contain only instances "
                        + "of no.zenlara." +
                        "foundation.docview.IPipelineStage. The object at "
                        + "index " + iter.previousIndex() + " is a " +
                        stage.getClass().getName());
            }
        }
        // The caller's list itself is kept, so execute iterates over whatever that list holds when
        // it is called.
        m_stages = stages;
    }

    public String getName() {
       return m_name;
    }

    /**
     * Used by DocView to reject a Pipeline whose setStages has not been called.
     */
    boolean stagesExist() {
        return (m_stages != null);
    }

    public IDocViewResponse execute(Map parameters) throws DocViewException {
        if (m_stages == null) {
            throw new java.lang.IllegalStateException(
                "This pipeline has no stages.");
        }

        // The response collects the content streams produced by the stages.
        DocViewResponse response = new DocViewResponse();
        // Raw streams of every non-null stage output, kept so they can be closed if a later stage
        // fails.
        List addedStreams = new ArrayList();

        final long startProcess = StatisticKeeperStream.getTickCount();

        for (ListIterator iter = m_stages.listIterator(); iter.hasNext();) {
            int index = iter.nextIndex();
            IPipelineStage stageImpl = (IPipelineStage)iter.next();
            final String stageClassName = stageImpl.getClass().getName();

            final long startStage = StatisticKeeperStream.getTickCount();
            try {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(
                        "Calling getStageOutput on stage " + index + " (" +
                            stageClassName + ").");
                }
                // Stages run strictly in list order. The response passed here is still unlocked,
                // so the stage may call getContentStream on earlier output repeatedly.
                StageOutput curOutput
                    = stageImpl.getStageOutput(parameters, response);
                if (curOutput != null) {
                    addedStreams.add(curOutput.getStream());
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(
                            "Stage " + index + " (" + stageClassName +
                                ") returned content stream for content type \""
                                + curOutput.getContentType() + "\" " +
                                "as default: " +
                                curOutput.shouldBeDefault() + ".");
                    }
                    if (TIMER_LOGGER.isInfoEnabled()) {
                        LOGGER.debug("Creating StatisticKeeperStream");
                        // When an earlier stage stored this content type, the new wrapper is
                        // linked to that earlier wrapper and replaces it in the response, so at
                        // close it can report its own time minus the earlier stage's read time.
                        // For example, if stages 1 and 2 both output text/xml and stage 2's
                        // wrapper measures 120 ms while stage 1's wrapper measures 80 ms, stage
                        // 2's computed process time is 40 ms.
                        if (response.isContentStreamAvailable(
                                curOutput.getContentType())) {
                            final InputStream existingStream =
                                response.getContentStream(
                                    curOutput.getContentType());
                            StatisticKeeperStream statisticKeeperStream =
                                new StatisticKeeperStream(
                                    curOutput.getStream(),
                                    index,
                                    stageClassName,
                                    (StatisticKeeperStream) existingStream);
                            response.addContentStream(
                                curOutput.getContentType(),
                                statisticKeeperStream,
                                curOutput.shouldBeDefault());

                        } else {
                            response.addContentStream(
                                curOutput.getContentType(),
                                new StatisticKeeperStream(
                                    curOutput.getStream(),
                                    index,
                                    stageClassName),
                                curOutput.shouldBeDefault());
                        }

                    } else {
                        response.addContentStream(curOutput.getContentType(),
                            curOutput.getStream(), curOutput.shouldBeDefault());
                    }

                } else {
                    LOGGER.debug("Stage " + index + " (" + stageClassName +
                        ") returned no output information.");
                }
            } catch (DocViewException exception) {
                LOGGER.error("A DocViewExecution exception was thrown during "
                    + "the execution of pipeline stage " + index + " ("
                    + stageClassName + ").", exception);
                // The response object is dropped, so the caller receives only the rethrown
                // exception.
                closeStreams(addedStreams);
                throw exception;
            }

            // Stage time covers only the getStageOutput call, not reads of its stream made after
            // execute returns.
            if (TIMER_LOGGER.isInfoEnabled()) {
                TIMER_LOGGER.info("Stage " + index + " (" + stageClassName +
                    ") took " + (StatisticKeeperStream.getTickCount()
                        - startStage) + " ms.");
            }

        } // for (ListIterator)

        if (TIMER_LOGGER.isInfoEnabled()) {
            TIMER_LOGGER.info("Pipeline " + m_name + " took " +
                (StatisticKeeperStream.getTickCount() - startProcess) +
                " ms (" + parameters + ").");
        }

        // After this, DocViewResponse allows no more adds and lets the caller take only one
        // content stream.
        response.lock();
        return response;
    }

    /**
     * Null entries are skipped, and a failing close is logged only at debug level so the loop goes
     * on.
     */
    private static void closeStreams(List streams) {
        for (ListIterator iter = streams.listIterator(); iter.hasNext();) {
            InputStream stream = (InputStream) iter.next();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    LOGGER.debug("Could not close content stream.", e);
                }
            }
        }
    }

} // class Pipeline
