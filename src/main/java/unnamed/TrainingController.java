/*
 * Runs register training on a board over a serial connection inside Eclipse, then formats the
 * results and optionally saves them. runScript, runCommand and runTraining check the active
 * connection and schedule an Eclipse Job. Listeners on that job reset and restore
 * UbootController's output streams and notify job and state listeners on the UI thread; when a
 * training job ends, its listener also merges best values and prints or saves a report. The job
 * body may set up board networking, runs the first training command, reads every register, then
 * walks LoopBlock, Loop, RegisterGroupSet and RegisterGroup, writing swept values and recording an
 * OK or Fail row for each write. The monitor's cancel flag is both read and set throughout, so a
 * failed recovery deep inside a sweep stops every enclosing loop.
 */
package unnamed;

import com.obvelin.huawei.ddrtraining.Activator;
import com.obvelin.huawei.ddrtraining.Perspective;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener4;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.obvelin.connector.api.IConnection;
import org.obvelin.connector.api.serial.SerialConnection;
import org.obvelin.connector.manager.ConnectionManager;
import org.obvelin.exceptions.InvalidHexStringException;
import org.obvelin.exceptions.NullResultException;
import org.obvelin.exceptions.RemoteNoResponseException;
import org.obvelin.exceptions.TimeoutException;
import org.obvelin.tftp.hitool.TFTPService;

/**
 * Used as a singleton through instance. Its perspective callbacks pause UbootController's output
 * streams when the training perspective is left and restore them when it returns.
 */
public class TrainingController implements IPerspectiveListener4 {
    /**
     * Created when the class is initialized. The private constructor reads
     * UbootController.instance at that moment and adds it as the first job listener.
     */
    public static TrainingController instance = new TrainingController();

    /**
     * Callbacks for job start and end, and listeners that disable and enable input. The add
     * methods refuse duplicates. The fire methods walk these lists later on the UI thread, not on
     * the caller's thread.
     */
    private List<JobCallback> jobListeners = new ArrayList<>();
    private List<StateListener> stateListeners = new ArrayList<>();

    static Logger logger = LogManager.getLogger(TrainingController.class);

    /**
     * Schedules one training run and returns at once; the work happens in the job built by
     * createJob. Missing configuration returns silently, while a missing or non-serial connection
     * opens a warning dialog, so this has to be called on the UI thread. runScript reaches it
     * through asyncExec. Because the method is synchronized, two callers cannot check the
     * connection and schedule jobs at the same time, but jobs that are already scheduled can still
     * overlap.
     */
    public synchronized void runTraining(final RunConfig runConfig, final NetworkConfig boardConfig,
            final boolean autoDownload, final boolean isConfig, final int reboot)
            throws IOException, NullResultException, TimeoutException, InvalidHexStringException {
        // Auto download reads the IP, mask, gateway and TFTP command from boardConfig inside the
        // job, so without it the request is dropped here, with no dialog.
        if (autoDownload && boardConfig == null) {
            return;
        }

        // A null runConfig and a config with no training are treated the same way: nothing is
        // scheduled and nothing is shown.
        final Training training = runConfig == null ? null : runConfig.getTraining();
        if (training == null) {
            return;
        }

        // A connection counts only when one is active and reports itself connected; otherwise the
        // user is warned and no job is created.
        IConnection<?> connection = ConnectionManager.INSTANCE.getActiveConnection();
        if (connection == null || !connection.isConnected()) {
            showNoConnectionWarning();
            return;
        }

        // The job and every UbootController call below take a SerialConnection, so any other
        // connection type stops here with a warning.
        if (!(connection instanceof SerialConnection)) {
            showNotSerialWarning();
            return;
        }

        Job job = createJob((SerialConnection) connection, runConfig, boardConfig, autoDownload, isConfig, reboot);

        // The adapter ties the job's life to shared state: output streams, the running flag,
        // listener notifications and, at the end, the result report. It captures runConfig and
        // connection as they were when the job was scheduled.
        job.addJobChangeListener(new JobChangeAdapter() {
            public void aboutToRun(IJobChangeEvent event) {
                // Output streams are reset before the buffer stream is attached, so the buffer
                // starts from this run. Auto receive is switched on before the job body sends its
                // first command.
                UbootController.instance.resetOutputStreams();
                fireJobStarted(event.getJob());
                fireStateStarted();
                connection.addOutputStream(UbootController.instance.bufferStream);
                connection.setAutoReceive(true);
                running = true;
            }

            public void done(IJobChangeEvent event) {
                // Best values are applied after every outcome, including cancel and error, before
                // the status is even looked at.
                RegisterUtil.applyBestValues(runConfig);

                // Only an OK status merges into the reg file. That means every loop ran without a
                // cancel. CANCEL_STATUS and the WARNING statuses from createJob skip the merge. A
                // merge failure is logged and printed, and the cleanup below still runs.
                if (event.getResult().isOK()) {
                    String regFilePath = null;
                    if (runConfig.isSaveResult()) {
                        regFilePath = runConfig.getRegFilePath();
                        if (regFilePath != null && !regFilePath.isEmpty()) {
                            try {
                                RegisterUtil.mergeIntoRegFile(regFilePath, runConfig);
                            } catch (Exception e) {
                                e.printStackTrace();
                                ConsoleLogger.printlnError("Failed to save data into reg.bin");
                                logger.warn("Failed to save data into reg.bin", e);
                            }
                        }
                    }
                }

                // The job sets display-result only after all registers have been read, and it
                // clears the training when the first command fails, so runs that stop that early
                // print no report.
                if (runConfig.getTraining() != null && runConfig.isDisplayResult()) {
                    saveResult(runConfig);
                }

                // The fire methods only post work to the UI thread, so running is already false
                // here before any listener sees onDone or enableInput.
                UbootController.instance.updateOutputStreams();
                fireJobDone();
                fireStateFinished();
                running = false;
                // unconnectioning receives whatever connection is active now, while the buffer
                // stream is removed from the connection captured when the job was scheduled.
                UbootController.instance.unconnectioning(ConnectionManager.INSTANCE.getActiveConnection());
                connection.removeOutputStream(UbootController.instance.bufferStream);
            }
        });
        job.setUser(false);
        // The job is handed to UbootController before schedule, so it is already set there when
        // aboutToRun fires.
        UbootController.instance.setJob(job);
        job.schedule();

    }

    /**
     * Opens a modal SWT warning on the active shell. Like the no-connection warning, it must run
     * on the UI thread.
     */
    private void showNotSerialWarning() {
        MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning, Messages.NotSerialConnection);

    }

    /**
     * asyncExec returns at once, and the listeners run later on the UI thread in the order they
     * were added. UbootController comes first unless it has been removed. The job is passed
     * through so listeners can refer to the run that started.
     */
    protected void fireJobStarted(final Job job) {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                for (JobCallback listener : jobListeners) {
                    listener.onJobStarted(job);
                }
            }
        });
    }

    /**
     * Posts onDone to each job listener on the UI thread. It does not wait for them, so callers go
     * on before any listener has run.
     */
    protected void fireJobDone() {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                for (JobCallback listener : jobListeners) {
                    listener.onDone();
                }
            }
        });
    }

    /**
     * Posts disableInput to each state listener on the UI thread. runTraining calls it from
     * aboutToRun, and fireStateFinished later undoes it.
     */
    protected void fireStateStarted() {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                for (StateListener listener : stateListeners) {
                    listener.disableInput();
                }
            }
        });
    }

    /**
     * Posts enableInput to each state listener on the UI thread. It pairs with fireStateStarted,
     * and both are used only by the runTraining job's listener.
     */
    protected void fireStateFinished() {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                for (StateListener listener : stateListeners) {
                    listener.enableInput();
                }
            }
        });
    }

    /**
     * Appends the summary for one bit-training LoopBlock to sb: the max register line, the
     * per-loop table from appendLoopList, then the final best-value mapping and its average.
     * saveResult calls it once for each block when byte training is off.
     */
    public void appendResult(LoopBlock loops, StringBuilder sb) {
        String maxRegister;

        sb.append("\r\n******************BitTraining Result****************\r\n");
        maxRegister = loops.getMaxRegister();
        // A block without a max register still gets its loop table and average. The null max
        // register is passed on to buildFinalMapping and appendAverage.
        if (maxRegister == null) {
            sb.append("\r\nMaxRegister:\tNot specified max reigster in loops");
        } else {
            // setLoopMax runs before getMaxValue is read and before buildFinalMapping, so both see
            // the block as it is after that call.
            RegisterUtil.setLoopMax(loops, maxRegister);

            sb.append("\r\nMaxRegister:\t" + maxRegister);
            sb.append("\r\nMaxValue:\t" + loops.getMaxValue());
        }
        this.appendLoopList(loops, sb);
        // The mapping keeps its insertion order, so the header row and the best row written by
        // appendBestValues line up column by column.
        LinkedHashMap<String, Integer> mapping = RegisterUtil.buildFinalMapping(loops, maxRegister);

        appendBestValues(mapping, sb);
        RegisterUtil.appendAverage(mapping, sb, maxRegister);

        sb.append("\r\n******************************************************\r\n");
    }

    /**
     * Writes two aligned rows: register names, and under them their final best values. Both rows
     * walk the same keySet of a LinkedHashMap, so column order matches. A null value prints as the
     * text "null".
     */
    private void appendBestValues(LinkedHashMap<String, Integer> mapping, StringBuilder sb) {
        sb.append("\r\n==============all loops best value combination==========\r\n");
        appendCell(sb, "");
        Set<String> keySet = mapping.keySet();
        for (String key : keySet) {
            appendCell(sb, key);
        }
        sb.append("\r\n");
        appendCell(sb, "best:");
        for (String key : keySet) {
            appendCell(sb, mapping.get(key) + "");
        }
        sb.append("\r\n=========================================================\r\n");
    }

    /**
     * Builds a staircase table. The header lists the max register, if any, and then each loop's
     * main register. Loop i's row then carries that loop's best value under its own column, moved
     * one column right when a max-register column exists.
     */
    private void appendLoopList(LoopBlock loopsList, StringBuilder sb) {
        String maxRegister;
        List<Loop> loops;
        maxRegister = loopsList.getMaxRegister();
        loops = loopsList.getLoops();

        List<String> list = new ArrayList<String>();
        // The max register column comes first, so when it is present, every later column is
        // shifted right by one.
        if (maxRegister != null) {
            list.add(maxRegister);
        }
        for (Loop loop : loops) {
            list.add(loop.getMainRegister());
        }

        sb.append("\r\n====================all loops================\r\n");
        appendCell(sb, "");

        for (String name : list) {
            appendCell(sb, name);
        }
        sb.append("\r\n");

        // The flag is passed from row to row. Once any loop with a non-empty mapping has seen a
        // max register, later rows also use the shifted index.
        boolean isPrintSpace = false;
        for (int i = 0; i < loops.size(); i++) {
            appendCell(sb, "Loop" + (i + 1) + ":");
            isPrintSpace = this.appendLoopValues(loops.get(i), i, loopsList, sb, isPrintSpace);
            sb.append("\r\n");
        }
        sb.append("\r\n===============================================\r\n");
    }

    /**
     * Appends one loop's row after its label cell and returns the updated shift flag. A loop whose
     * register mapping is null or empty writes nothing and leaves the flag unchanged, so its row
     * holds only the label.
     */
    private boolean appendLoopValues(Loop loop, int i, LoopBlock loopsList, StringBuilder sb, boolean isPrintSpace) {
        LinkedHashMap<String, Register> mapping = RegisterUtil.buildRegisterMapping(loop);
        if (mapping == null || mapping.size() == 0) {
            return isPrintSpace;
        }
        Register r;
        String maxRegister = loopsList.getMaxRegister();
        int index = i;
        if (maxRegister != null) {

            // The max register's best value is appended as raw text, without cell padding, and
            // only when this loop's mapping has that register.
            if (mapping.get(maxRegister) != null) {
                sb.append(mapping.get(maxRegister).getBestValue() + "");
            }
            isPrintSpace = true;
        }
        // Example: with a max register, the loop at i = 1 gets index 2, so two blank cells follow
        // the max value and the main register's best value lands in the third data column.
        if (isPrintSpace) {
            index = i + 1;
        }

        r = mapping.get(loop.getMainRegister());
        if (r != null) {
            this.appendPadded(index, r.getBestValue() + "", sb);

        }
        return isPrintSpace;
    }

    /**
     * Writes index empty cells, each 16 spaces wide, and then the value. Index 0 places the value
     * straight away, and index 2 places it after 32 spaces.
     */
    private void appendPadded(int index, String value, StringBuilder sb) {
        for (int i = 0; i < index; i++) {
            appendCell(sb, "");
        }
        appendCell(sb, value);
    }

    /**
     * Prints and logs the report for every loop block. When result saving is on and a path is set,
     * it also writes the report to that file and shows the path in a dialog. It runs from the
     * training job's done listener.
     */
    protected void saveResult(RunConfig runConfig) {
        StringBuilder sb = new StringBuilder();
        sb.append("\r\n=============================HiTraining Result======================\r\n");
        logger.warn(sb.toString());
        ConsoleLogger.printlnInfo("\n\n" + sb.toString());

        // The banner has already gone to the console and log, so the builder is emptied and reused
        // for the report body.
        sb.delete(0, sb.length());
        Training training = runConfig.getTraining();

        List<LoopBlock> loopsList = training.getLoopBlocks();
        List<Loop> loops = null;
        for (int i = 0; i < loopsList.size(); i++) {
            sb.append("\r\nLoops" + (i + 1) + ":\r\n");
            loops = loopsList.get(i).getLoops();
            // The block label is already written, so a block with null loops shows only its label.
            if (loops == null) {
                continue;
            }
            for (int j = 0; j < loops.size(); j++) {
                // Loops with an empty value-row array are left out of the report, but the block
                // summary below still covers them.
                if (loops.get(j).getValueRows().length != 0) {
                    this.appendLoop(sb, loops.get(j));
                }
            }
            // Byte training gets only the per-loop tables. The bit-training summary with max
            // register and averages is added only when byte training is off.
            if (!training.isByteTraining()) {
                this.appendResult(loopsList.get(i), sb);
            }
        }
        // Every block adds its label, so the builder is empty only when the training has no loop
        // blocks.
        if (sb.length() == 0) {
            return;
        }
        ConsoleLogger.printlnInfo("\n\n" + sb.toString());
        logger.warn(sb.toString());
        if (!runConfig.isSaveResult()) {
            return;
        }

        final String resultFilePath = runConfig.getResultFilePath();
        if (resultFilePath == null) {
            return;
        }
        // The absolute path is printed before opening, so it is shown even when opening the stream
        // fails.
        final File resultFile = new File(resultFilePath);
        FileOutputStream out = null;

        try {
            ConsoleLogger.printlnInfo("Result File Path:\t" + resultFile.getAbsolutePath());
            logger.warn("Result File Path:\t" + resultFile.getAbsolutePath());

            // FileOutputStream replaces any existing file. getBytes without arguments encodes with
            // the platform's default charset.
            out = new FileOutputStream(resultFile);
            out.write(sb.toString().getBytes());

            // The dialog is posted with asyncExec, so it opens on the UI thread whichever thread
            // saved the file, and it appears only after the write succeeded.
            Display.getDefault().asyncExec(new Runnable() {

                @Override
                public void run() {
                    MessageDialog.openInformation(Display.getDefault().getActiveShell(), "Result",
                            resultFile.getAbsolutePath());
                }
            });

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            logger.debug(e);
            ConsoleLogger.printlnError("Can't not find " + resultFile.getAbsolutePath() + ",Save result faild");
        } catch (IOException e) {
            e.printStackTrace();
            logger.debug("Save result error", e);
            ConsoleLogger.printlnError("Save result error,IO execption");
        } finally {
            // Close failures are ignored, so they cannot hide the message already reported for a
            // write error.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Appends one loop's detail block: register names, every value row as stored, then the initial
     * and best value of each register. If buildRegisterMapping yields nothing, only the three
     * header lines are written.
     */
    private void appendLoop(StringBuilder sb, Loop loop) {
        sb.append("==================Loop===========================\r\n");
        sb.append("Key register:" + loop.getMainRegister() + "\r\n");
        sb.append("Result\r\n");
        LinkedHashMap<String, Register> mapping = RegisterUtil.buildRegisterMapping(loop);
        if (mapping == null || mapping.size() == 0) {
            return;
        }
        Set<String> keySet = mapping.keySet();
        for (String key : keySet) {
            if (mapping.get(key) == null) {
                continue;
            }
            appendCell(sb, mapping.get(key).getName());
        }
        appendCell(sb, "Result");
        sb.append("\r\n");
        // Each stored row is copied cell by cell, and each cell is padded to 16 characters, so
        // rows align with the name header only when they hold as many cells.
        for (String[] row : loop.getValueRows()) {
            for (String cell : row) {
                appendCell(sb, cell);
            }
            sb.append("\r\n");
        }
        sb.append("\r\n");
        // The Type, Default and Best rows all walk the same keySet and skip null entries in the
        // same way, so their columns line up.
        sb.append("Default And Best\r\n");
        appendCell(sb, "Type");
        for (String key : keySet) {
            if (mapping.get(key) == null) {
                continue;
            }
            appendCell(sb, mapping.get(key).getName());
        }
        sb.append("\r\n");

        appendCell(sb, "Default");
        for (String key : keySet) {
            if (mapping.get(key) == null) {
                continue;
            }
            appendCell(sb, mapping.get(key).getInitialValue() + "");
        }
        sb.append("\r\n");

        appendCell(sb, "Best");
        for (String key : keySet) {
            if (mapping.get(key) == null) {
                continue;
            }
            appendCell(sb, mapping.get(key).getBestValue() + "");
        }
        sb.append("\r\n");
        sb.append("\r\n=================================================\r\n");
        sb.append("\r\n");
    }

    /**
     * Builds, but does not schedule, the job that performs a training run. Stage 0 prepares the
     * network, and stage 1 runs the first command, reads all registers and executes each loop. The
     * status it returns drives the done listener in runTraining: only OK_STATUS leads to the
     * reg-file merge.
     */
    public Job createJob(final SerialConnection activeConnection, final RunConfig runConfig,
            final NetworkConfig boardConfig, final boolean autoDownload, final boolean setupNetwork,
            final int rebootCheck) {

        Job job = new Job("Execute Script") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    try {
                        /*************************************************************************
                         * 0. Setup tftp network
                         *************************************************************************/
                        if (monitor.isCanceled()) {
                            // Returning here still runs the inner finally, so an early cancel also
                            // shuts down a TFTP service owned by this app.
                            logger.info("User cancelled.");
                            return Status.CANCEL_STATUS;
                        }

                        if (autoDownload) {
                            // The same timeout value is passed to each sendCommandWithRetry call
                            // in this stage.
                            int timeout = 10000;
                            logger.info("download is on");
                            if (setupNetwork) {
                                ConsoleLogger.printlnInfo("Setup network:");
                                logger.info("setup network is on");
                                String ip = boardConfig.getIp();
                                String netMask = boardConfig.getSubnetMask();
                                // The interface, address and mask go into a single busybox command
                                // line, terminated with a newline so the device shell runs it.
                                String command = "busybox ifconfig eth0 " + ip + " netmask " + netMask + "\n";
                                logger.info("Set device ip and netmask:\t" + command);
                                boolean executeCommand = UbootController.instance.sendCommandWithRetry(monitor,
                                        activeConnection, command, timeout);
                                // A failed ifconfig stops the job only when the monitor is also
                                // cancelled; otherwise the gateway command is sent next.
                                if (!executeCommand && monitor.isCanceled()) {
                                    return Status.CANCEL_STATUS;
                                }
                                String gateWay = boardConfig.getGateway();
                                command = "busybox route add default gw " + gateWay + "\n";
                                logger.info("Set device gateway:\t" + command);
                                executeCommand = UbootController.instance.sendCommandWithRetry(monitor,
                                        activeConnection, command, timeout);
                            }

                            // The TFTP command comes from the board config for the watchdog file
                            // name. It is sent whether or not network setup ran.
                            String createTFTPCommandString = boardConfig.getTftpCommand(TrainingFiles.watchdogFileName);
                            logger.info("Set tftp command:\t" + createTFTPCommandString);
                            UbootController.instance.sendCommandWithRetry(monitor, activeConnection,
                                    createTFTPCommandString, timeout);
                        }
                    } finally {
                        // This runs even if stage 0 threw. The TFTP service is shut down only when
                        // it is running and this app started it. The shutdown runs on a new
                        // thread, so the status logged on the next line may still read as started.
                        if (TrainingAppInfo.appName.equals(TFTPService.TFTP.getApplication()) && TFTPService.TFTP.isStart()) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    TFTPService.TFTP.shutDown(TrainingAppInfo.appName);
                                }
                            }).start();
                            logger.info("TFTP service Status:" + TFTPService.TFTP.isStart());
                        }
                    }

                    /***************************************************************
                     * 1. download watchdog
                     ****************************************************************/
                    ConsoleLogger.printlnInfo(ConsoleMessages.preCommandsMessage);
                    // From here on, exceptions skip stage 0's finally and go to the outer
                    // handlers, which turn them into WARNING statuses.
                    logger.info("Pre Commands");

                    boolean executeWatchDog;

                    // The training is read again from runConfig when the job runs, not captured
                    // when the job was created.
                    Training training = runConfig.getTraining();
                    if (training == null) {
                        logger.info(ConsoleMessages.trainingNullMessage);
                        ConsoleLogger.printlnWarning(ConsoleMessages.trainingNullMessage);
                        return Status.CANCEL_STATUS;
                    }

                    ConsoleLogger.printInfo("Training mode:\t");
                    ConsoleLogger.printlnInfo(training.isByteTraining() ? "ByteTraining" : "BitTraining");

                    // Element 0 of the command list is the command the messages call the watchdog.
                    // Every recovery path below runs it again after a reboot.
                    List<String> commands = training.getCommands();
                    if (commands.size() > 0) {
                        executeWatchDog = UbootController.instance.runCommand(monitor, activeConnection,
                                commands.get(0));
                        if (!executeWatchDog) {
                            // Clearing the training makes the done listener skip the report.
                            // Setting the cancel flag as well makes later cancel checks stop.
                            runConfig.setTraining(null);
                            ConsoleLogger.printlnWarning("Failed to execute watchdog, stop executing.");
                            monitor.setCanceled(true);
                            return Status.CANCEL_STATUS;
                        }
                        if (monitor.isCanceled()) {

                            logger.info("user cancelled");
                            return Status.CANCEL_STATUS;
                        }
                    } else {
                        ConsoleLogger.printlnWarning("No Watchdog command found.");
                        monitor.setCanceled(true);
                        return Status.CANCEL_STATUS;
                    }

                    // Registers from every block are collected into one list and read in a single
                    // pass, so all current values are known before any loop changes them.
                    List<LoopBlock> loopsList = training.getLoopBlocks();
                    List<Register> registers = new ArrayList<Register>();
                    for (LoopBlock loops : loopsList) {
                        registers.addAll(loops.getRegisters());
                    }
                    // loadRegisters gets five attempts and resets the connection between them. If
                    // all fail, the job returns CANCEL_STATUS before display-result is set.
                    if (!loadRegisters(monitor, activeConnection, registers, 5)) {
                        ConsoleLogger.printlnError("Failed to load register values, stop executing.");
                        return Status.CANCEL_STATUS;
                    }

                    // Set only once the registers have loaded, so the done listener reports a
                    // result only for runs that got this far.
                    runConfig.setDisplayResult(true);
                    for (LoopBlock loops : loopsList) {
                        if (monitor.isCanceled()) {
                            return Status.CANCEL_STATUS;
                        }
                        for (Loop loop : loops.getLoops()) {
                            if (monitor.isCanceled()) {
                                return Status.CANCEL_STATUS;
                            }
                            // executeLoop returns null when all its groups finished. It returns
                            // OK_STATUS when the user declines a manual boot, and both of these
                            // move on to the next loop. Any other status ends the job as
                            // cancelled.
                            IStatus executeLoop = executeLoop(monitor, activeConnection, runConfig, loop, commands,
                                    rebootCheck);
                            if (executeLoop != null) {
                                if (!executeLoop.isOK()) {
                                    return Status.CANCEL_STATUS;
                                }
                            }
                        }
                    }

                } catch (RemoteNoResponseException e) {
                    // A remote that stops answering yields a WARNING status carrying the
                    // exception. The done listener treats it like any non-OK result.
                    ConsoleLogger.printlnError("Remote no responsed, stop executing training.");
                    logger.error("Remote no responsed, stop executing training.", e);
                    return new Status(IStatus.WARNING, Activator.PLUGIN_ID,
                            Messages.RemoteNoResponseException, e);
                } catch (Throwable e) {
                    // Throwable also catches Errors and runtime exceptions, so every failure in
                    // the body becomes a WARNING status instead of escaping the job.
                    logger.error("Error occurs", e);
                    return new Status(IStatus.WARNING, Activator.PLUGIN_ID, "Error occurs", e);
                } finally {
                    monitor.done();
                }
                // Reached only when every block and loop ran without a cancel return.
                return Status.OK_STATUS;

            }
        };
        return job;
    }

    /**
     * Tries readRegisterValues up to times attempts and stops at the first success. Any Throwable
     * counts as a failed attempt and resets the connection before the next one. A cancel returns
     * false at once, and times of 0 or less returns false without trying.
     */
    private boolean loadRegisters(IProgressMonitor monitor, SerialConnection activeConnection,
            List<Register> registers, int times) {
        boolean OK = false;
        while (times > 0 && !OK) {
            if (monitor.isCanceled()) {
                return false;
            }
            times--;
            try {
                readRegisterValues(monitor, activeConnection, registers);
                OK = true;
            } catch (Throwable e) {
                e.printStackTrace();
                UbootController.instance.resetConnection(activeConnection);
            }
        }
        return OK;
    }

    /**
     * Runs each register group set of one loop in order. A device hang escaping executeGroup leads
     * to a manual-boot prompt. After a successful boot and command rerun, the failed set is not
     * repeated and the next set follows. Returns null when every set has run.
     */
    private IStatus executeLoop(final IProgressMonitor monitor, final SerialConnection activeConnection,
            final RunConfig runConfig, Loop loop, List<String> commands, int timeoutRebootCheck)
            throws NullResultException, IOException, InvalidHexStringException {
        if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
        }
        List<RegisterGroupSet> groups = loop.getGroups();
        for (final RegisterGroupSet group : groups) {
            if (monitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }

            try {
                this.executeGroup(monitor, activeConnection, runConfig, group, commands, loop, timeoutRebootCheck);
            } catch (DeviceNoResponseException e) {
                ConsoleLogger.printlnWarning("\nDevice does not auto booted, please reboot it.");
                logger.error("NoAuto Reboot Exception", e);
                // The question is asked on the UI thread, and syncExec blocks the job until the
                // user answers. The answer travels through runConfig.setTryToBoot because the
                // runnable cannot return a value.
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        boolean openConfirm = MessageDialog.openConfirm(Display.getDefault().getActiveShell(), "Confirm",
                                "Whether to boot by hand?");
                        runConfig.setTryToBoot(openConfirm);
                    }
                });
                // If the user declines, OK_STATUS is returned, which createJob treats as success
                // for this loop and so moves on to the next loop.
                if (runConfig.isTryToBoot()) {
                    boolean handleBootByHand = UbootController.instance.startKernel(monitor, activeConnection,
                            commands);
                    if (handleBootByHand) {
                        try {
                            // Waits 3000 ms after the manual boot before the first command is sent
                            // again. An interrupt only cuts the wait short.
                            Thread.sleep(3000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        if (commands.size() > 0) {
                            ConsoleLogger.printlnInfo(ConsoleMessages.preCommandsMessage);
                            boolean executeWatchDog = UbootController.instance.runCommand(monitor, activeConnection,
                                    commands.get(0));
                            if (!executeWatchDog) {
                                ConsoleLogger.printlnWarning("Failed to execute watchdog, stop executing.");
                                monitor.setCanceled(true);
                                return Status.CANCEL_STATUS;
                            }
                        } else {
                            ConsoleLogger.printlnWarning("No Watchdog command found.");
                            monitor.setCanceled(true);
                            return Status.CANCEL_STATUS;
                        }
                    } else {
                        ConsoleLogger.printlnWarning(ConsoleMessages.stopExecutingMessage);
                        return Status.CANCEL_STATUS;
                    }
                } else {
                    ConsoleLogger.printlnWarning(ConsoleMessages.stopExecutingMessage);
                    return Status.OK_STATUS;
                }

            }

        }
        // Null means every group set ran. The caller checks for null before reading the status.
        return null;
    }

    /**
     * Runs each register group of one set in list order, then restores the single-register default
     * groups. Init-value groups only record their current values. Single-register groups go
     * through executeSingleOperation and multi-register groups through executeRegisterGroup. A
     * hang that cannot be recovered sets cancel and returns before the restore loop.
     */
    private void executeGroup(IProgressMonitor monitor, SerialConnection activeConnection, final RunConfig runConfig,
            RegisterGroupSet group, List<String> commands, Loop loop, int timeoutRebootCheck)
            throws NullResultException, IOException, InvalidHexStringException, DeviceNoResponseException {

        List<RegisterGroup> registerGroups = group.getRegisterGroups();

        boolean lastDefaultSuccess = true;
        for (RegisterGroup registerGroup : registerGroups) {
            if (monitor.isCanceled()) {
                return;
            }
            List<Register> registers = registerGroup.getRegisters();
            // Init-value groups are never written: their current values are recorded as an OK row
            // and the loop moves on.
            if (registerGroup.isInitValue()) {
                ConsoleLogger.printInfo("Init Value ");
                logger.info("Init Value ");
                this.recordResult(loop, registerGroup, registers, true);
                continue;
            }
            // skip this group because the last default value failed
            if (!lastDefaultSuccess) {
                // Example with groups D (a default group that returned false), A and B: A is
                // skipped and the flag reset here, so B runs.
                lastDefaultSuccess = true;
                continue;
            }
            try {
                // execute
                if (registers.size() == 1) {
                    boolean result = this.executeSingleOperation(monitor, activeConnection, runConfig, registerGroup,
                            group, commands, loop, timeoutRebootCheck);
                    // Only a group with a default value (not -1) sets the flag. Such a call
                    // returns false only on cancel, reboot or failed recovery, not because of the
                    // write's own result.
                    if (registerGroup.getDefaultValue() != -1) {
                        lastDefaultSuccess = result;
                    }
                } else {
                    this.executeRegisterGroup(monitor, activeConnection, runConfig, registerGroup, group, commands, loop,
                            timeoutRebootCheck);
                }

            } catch (DeviceNoResponseException e) {
                // The same manual-boot prompt as in executeLoop. After a successful boot and
                // command rerun, the loop goes on with the next register group; the failed group
                // is not repeated.
                ConsoleLogger.printlnWarning("\nDevice does not auto booted, please reboot it.");
                logger.error("NoAuto Reboot Exception", e);
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        boolean openConfirm = MessageDialog.openConfirm(Display.getDefault().getActiveShell(), "Confirm",
                                "Whether to boot by hand?");
                        runConfig.setTryToBoot(openConfirm);
                    }
                });
                if (runConfig.isTryToBoot()) {
                    boolean handleBootByHand = UbootController.instance.startKernel(monitor, activeConnection,
                            commands);
                    if (handleBootByHand) {

                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }

                        if (commands.size() > 0) {
                            ConsoleLogger.printlnInfo(ConsoleMessages.preCommandsMessage);
                            boolean executeWatchDog = UbootController.instance.runCommand(monitor, activeConnection,
                                    commands.get(0));
                            if (!executeWatchDog) {
                                ConsoleLogger.printlnWarning("Failed to execute watchdog, stop executing.");
                                monitor.setCanceled(true);
                                return;
                            }
                        } else {
                            ConsoleLogger.printlnWarning("No Watchdog command found.");
                            monitor.setCanceled(true);
                            return;
                        }
                    } else {
                        ConsoleLogger.printlnWarning(ConsoleMessages.stopExecutingMessage);
                        monitor.setCanceled(true);
                        return;
                    }
                } else {
                    ConsoleLogger.printlnWarning(ConsoleMessages.stopExecutingMessage);
                    monitor.setCanceled(true);
                    return;
                }
            }
        }

        // set init value
        for (RegisterGroup registerGroup : registerGroups) {

            // Reached only when the first loop did not return. Each single-register group is
            // passed to resetRegisterGroup, which writes back only those that carry a default
            // value.
            List<Register> registers = registerGroup.getRegisters();
            if (registers.size() == 1) {
                resetRegisterGroup(monitor, activeConnection, registerGroup, group, commands, loop, timeoutRebootCheck);
            }

        }

    }

    /**
     * Writes the initial value back for a single-register group that has a default value. Groups
     * with default -1 are left alone, because executeSingleOperation already restores them in its
     * own finally. Any failure is reported as a warning and not thrown.
     */
    private void resetRegisterGroup(IProgressMonitor monitor, SerialConnection activeConnection,
            RegisterGroup currentRegisterGroup, RegisterGroupSet group, List<String> commands, Loop loop,
            int timeoutRebootCheck) {
        // single register
        int defaultvalue = currentRegisterGroup.getDefaultValue();
        // The group holds exactly one register here, because executeGroup only passes
        // single-register groups.
        if (defaultvalue != -1) {
            Register register = currentRegisterGroup.getRegisters().get(0);
            try {
                register.setCurrentValue(register.getInitialValue());
                UbootController.instance.writeRegisterValues(monitor, activeConnection,
                        this.toAddressValueStore(Collections.singletonList(register)));
            } catch (Throwable e) {
                ConsoleLogger.printlnWarning(ConsoleMessages.resetInitFailedMessage);
            }

        }

    }

    /**
     * Sweeps every register of a multi-register group together, one unit per step, either down
     * toward minValue (maxValue == -1) or up toward maxValue. Each step goes through runLoopStep,
     * and the sweep stops at the first step that returns false. The finally block writes the
     * in-memory values back.
     */
    private void executeRegisterGroup(final IProgressMonitor monitor, final SerialConnection activeConnection,
            final RunConfig runConfig, final RegisterGroup registerGroup, final RegisterGroupSet group,
            final List<String> commands, final Loop loop, final int timeoutRebootCheck)
            throws IOException, InvalidHexStringException, NullResultException, DeviceNoResponseException {

        int maxvalue = registerGroup.getMaxValue();
        int minvalue = registerGroup.getMinValue();

        final List<Register> registerList = registerGroup.getRegisters();

        try {
            if (monitor.isCanceled()) {
                logger.info("User Cancelled");
                return;
            }
            // loopIndex only numbers the console lines of the steps. It starts again from 0 for
            // each group.
            loopIndex = 0;
            HashMap<String, Integer> mappings = new HashMap<String, Integer>();
            List<String[]> registerValue = new ArrayList<String[]>();

            // Downward sweep from the smallest current value. Example: currents 7 and 5 with
            // minValue 2 give min 5, so three steps run (i = 5, 4, 3), and the registers end at 4
            // and 2; the lowest one reaches minValue.
            if (maxvalue == -1) {
                int min = -2;
                for (Register register : registerList) {
                    int currentValue = register.getCurrentValue();
                    if (min == -2) {
                        min = currentValue;
                    }
                    min = Math.min(min, currentValue);
                }
                ConsoleLogger.printlnInfo("loop start:" + minvalue);
                ConsoleLogger.printlnInfo("loop end:" + min);
                // The loop variable only counts steps: each step lowers every register by one, so
                // the count is min minus minValue.
                for (int i = min; i > minvalue; i--) {

                    boolean executed = runLoopStep(monitor, activeConnection, runConfig, registerGroup, group, commands,
                            loop, timeoutRebootCheck, registerList, mappings, registerValue, true);
                    if (!executed) {
                        return;
                    }

                }
                return;
            }

            // Upward sweep from the largest current value, starting from 0, so negative currents
            // count as 0. Example: currents 3 and 6 with maxValue 10 give max 6, so four steps run
            // and the registers end at 7 and 10.
            int max = 0;

            for (Register register : registerList) {
                int currentValue = register.getCurrentValue();
                max = Math.max(max, currentValue);
            }
            ConsoleLogger.printlnInfo("loop start:" + max);
            ConsoleLogger.printlnInfo("loop end:" + maxvalue);
            // As in the downward case, i only counts steps. The highest register reaches maxValue
            // exactly on the last step.
            for (int i = max; i < maxvalue; i++) {

                boolean executed = runLoopStep(monitor, activeConnection, runConfig, registerGroup, group, commands,
                        loop, timeoutRebootCheck, registerList, mappings, registerValue, false);

                if (!executed) {
                    return;
                }
            }

        } finally {
            // On the way out, every register in the group is written back with the total value
            // held in memory (see toAddressValueStore). A cancel skips this write-back. Because the
            // return sits in a finally block, it also discards any exception thrown by the sweep.
            if (monitor.isCanceled()) {
                logger.info("User Cancelled");
                return;
            }
            try {
                UbootController.instance.writeRegisterValues(monitor, activeConnection,
                        this.toAddressValueStore(registerList));

            } catch (Throwable e) {
                ConsoleLogger.printlnWarning(ConsoleMessages.resetInitFailedMessage);
                logger.info(ConsoleMessages.resetInitFailedMessage, e);

            }
        }

    }

    /**
     * A field shared by every group on this singleton, not a local. executeRegisterGroup resets it
     * and runLoopStep advances it once per step.
     */
    int loopIndex = 0;

    /**
     * Performs one sweep step: shifts every register by one, writes the whole batch and records OK
     * or Fail. Returns true only when the step finished without a reboot, a hang or a cancel. A
     * reboot or hang always returns false, which ends the caller's sweep even after a successful
     * recovery.
     */
    private boolean runLoopStep(IProgressMonitor monitor, SerialConnection activeConnection, RunConfig runConfig,
            RegisterGroup currentRegisterGroup, RegisterGroupSet group, List<String> commands, Loop loop,
            int timeoutRebootCheck, List<Register> registerList, HashMap<String, Integer> mappings,
            List<String[]> registerValue, boolean isMinValue) throws InvalidHexStringException, NullResultException,
            IOException, DeviceNoResponseException {

        // mappings and registerValue belong to the caller and are reused for every step. Clearing
        // them keeps only this step's address and value pairs.
        mappings.clear();
        registerValue.clear();

        if (monitor.isCanceled()) {
            logger.info("User Cancelled");
            return false;
        }
        // The console shows the index before it is incremented, so the first step prints 0.
        ConsoleLogger.printlnInfo("loop index \t" + loopIndex++);

        if (isMinValue) {
            if (!decrementRegisters(monitor, registerValue, registerList, mappings)) {
                return false;
            }
        } else {

            if (!incrementRegisters(monitor, registerValue, registerList, mappings)) {
                return false;
            }
        }

        boolean success = true;
        try {

            if (monitor.isCanceled()) {
                logger.info("User Cancelled");
                return false;
            }
            // All addresses queued by this step go out in one write call. Registers that share an
            // address were already merged into a single entry.
            success = writeRegisterData(monitor, activeConnection,
                    registerValue.toArray(new String[registerValue.size()][]), timeoutRebootCheck);

            ConsoleLogger.printlnWarning("RES=" + '\t' + success);
            logger.info("RES=" + '\t' + success);

            // The recorded row holds the values just written, together with whether writeRegisters
            // reported success.
            recordResult(loop, currentRegisterGroup, registerList, success);

        } catch (DeviceRebootedException e) {
            // On a reboot this step is recorded as Fail and the first command is sent again. If
            // that fails, or if there is no command, the monitor is cancelled. Either way the step
            // returns false, which ends this group's sweep.
            if (monitor.isCanceled()) {
                logger.info("User Cancelled");
                return false;
            }
            recordResult(loop, currentRegisterGroup, registerList, false);
            logger.info("Restart watchdog");

            if (commands.size() > 0) {
                ConsoleLogger.printlnInfo(ConsoleMessages.preCommandsMessage);
                boolean executeWatchDog = UbootController.instance.runCommand(monitor, activeConnection,
                        commands.get(0));
                if (!executeWatchDog) {
                    ConsoleLogger.printlnWarning("Failed to execute watchdog, stop executing.");
                    monitor.setCanceled(true);
                }
            } else {
                ConsoleLogger.printlnWarning("No Watchdog command found.");
                monitor.setCanceled(true);
            }
            return false;
        } catch (DeviceNoResponseException noAutoRebootedException) {
            // On a hang the user is asked on the UI thread whether to boot by hand. A refusal, or
            // a failed boot or command, records Fail and cancels the monitor.
            if (monitor.isCanceled()) {
                logger.info("User Cancelled");
                return false;
            }
            ConsoleLogger.printlnWarning("\nDevice does not auto booted, please reboot it.");
            logger.error("NoAuto Reboot Exception", noAutoRebootedException);
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    boolean openConfirm = MessageDialog.openConfirm(Display.getDefault().getActiveShell(), "Confirm",
                            "Whether to boot by hand?");
                    runConfig.setTryToBoot(openConfirm);
                }
            });
            if (runConfig.isTryToBoot()) {
                boolean handleBootByHand = UbootController.instance.startKernel(monitor, activeConnection, commands);
                if (handleBootByHand) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    if (commands.size() > 0) {
                        ConsoleLogger.printlnInfo(ConsoleMessages.preCommandsMessage);
                        // Here the first command is sent with a newline appended; the reboot path
                        // above sends it without one.
                        boolean executeWatchDog = UbootController.instance.runCommand(monitor, activeConnection,
                                commands.get(0) + "\n");
                        if (!executeWatchDog) {
                            recordResult(loop, currentRegisterGroup, registerList, false);
                            ConsoleLogger.printlnWarning("Failed to execute watchdog, stop training.");
                            monitor.setCanceled(true);
                            return false;
                        }
                    } else {
                        recordResult(loop, currentRegisterGroup, registerList, false);
                        ConsoleLogger.printlnWarning("No Watchdog command found.");
                        monitor.setCanceled(true);
                        return false;
                    }

                    if (monitor.isCanceled()) {
                        logger.info("User Cancelled");
                        return false;
                    }
                    // After recovery, the batch queued for this step is retried through
                    // executeDefaultValue. The finally records the retry's result, so the row
                    // reads Fail when the retry throws.
                    boolean retryOK = false;
                    try {
                        retryOK = executeDefaultValue(monitor, activeConnection, runConfig, currentRegisterGroup, group,
                                commands, loop, timeoutRebootCheck, registerValue);
                    } catch (DeviceRebootedException e) {
                        e.printStackTrace();
                        return false;
                    } catch (DeviceNoResponseException noreboot) {
                        noreboot.printStackTrace();
                        throw noreboot;
                    } finally {
                        recordResult(loop, currentRegisterGroup, registerList, retryOK);
                    }
                    // The step ends the sweep even when the retry succeeded, because the device
                    // was restarted by hand.
                    return false;
                } else {
                    recordResult(loop, currentRegisterGroup, registerList, false);
                    ConsoleLogger.printlnWarning(ConsoleMessages.stopExecutingMessage);
                    monitor.setCanceled(true);
                    return false;
                }

            } else {
                recordResult(loop, currentRegisterGroup, registerList, false);
                ConsoleLogger.printlnWarning(ConsoleMessages.stopExecutingMessage);
                monitor.setCanceled(true);
                return false;
            }
        }
        if (monitor.isCanceled()) {
            logger.info("User Cancelled");
            return false;
        }
        return true;
    }

    /**
     * Raises each register's current value by one and queues its address and value for this step's
     * write. A cancel partway through returns false, and the registers already visited keep their
     * new value.
     */
    private boolean incrementRegisters(IProgressMonitor monitor, List<String[]> registerValue,
            List<Register> registerList, HashMap<String, Integer> mappings) throws InvalidHexStringException {
        for (int j = 0; j < registerList.size(); j++) {

            if (monitor.isCanceled()) {
                logger.info("User Cancelled");
                return false;
            }
            Register register = registerList.get(j);
            // The value is changed on the shared Register object, so later steps, result rows and
            // the final write-back all see it.
            register.setCurrentValue(register.getCurrentValue() + 1);
            addRegisterValue(registerValue, mappings, register);
        }

        return true;
    }

    /**
     * Mirror of incrementRegisters for the downward sweep: each register drops by one, and a
     * cancel partway through leaves the earlier registers already lowered.
     */
    private boolean decrementRegisters(IProgressMonitor monitor, List<String[]> registerValue,
            List<Register> registerList, HashMap<String, Integer> mappings) throws InvalidHexStringException {
        for (int j = 0; j < registerList.size(); j++) {
            if (monitor.isCanceled()) {
                logger.info("User Cancelled");
                return false;
            }
            Register register = registerList.get(j);
            register.setCurrentValue(register.getCurrentValue() - 1);
            addRegisterValue(registerValue, mappings, register);
        }
        return true;
    }

    /**
     * Adds one register to the step's batch. The first register at an address queues its full
     * word. A later register at the same address does not add a row; instead it changes the word
     * already queued for that address. mappings maps the formatted address to the index of its row
     * in registerValue.
     */
    private void addRegisterValue(List<String[]> registerValue, HashMap<String, Integer> mappings, Register register)
            throws InvalidHexStringException {
        String address = RegisterUtil.formatAddress(register.getAddress(), true);
        String value = RegisterUtil.formatAddress(Integer.toHexString(register.getFullValue()), true);

        // Example: registers X and Y share an address and X comes first. X queues a row from its
        // full value. When Y arrives, that row's value goes through replaceBits with Y's bit
        // start, bit end and current value, and the result replaces it.
        Integer integer = mappings.get(address);
        if (integer == null) {
            registerValue.add(new String[] { address, value });
            mappings.put(address, registerValue.size() - 1);
        } else {
            // merge the bits of this register into the value already queued for the same address
            String[] addrValue = registerValue.get(integer);
            value = addrValue[1];
            long vL = RegisterUtil.hexToLong(value);
            // hexToLong returns a long, and the cast keeps its low 32 bits so the value fits the
            // int that replaceBits takes.
            int fullValue = RegisterUtil.replaceBits(register.getBitStart(), register.getBitEnd(), (int) vL,
                    register.getCurrentValue());
            addrValue[1] = RegisterUtil.formatAddress(Integer.toHexString(fullValue), true);
        }
    }

    /**
     * Used only after a manual boot, by runLoopStep and executeSingleValue. A reboot during the
     * retry reruns the first command and is then thrown on. A hang is thrown on at once. A cancel
     * returns false. The callers record the row.
     */
    private boolean executeDefaultValue(IProgressMonitor monitor, SerialConnection activeConnection,
            RunConfig runConfig, RegisterGroup currentRegisterGroup, RegisterGroupSet group, List<String> commands,
            Loop loop, int timeoutRebootCheck, List<String[]> registerValue) throws NullResultException, IOException,
                    InvalidHexStringException, DeviceNoResponseException, DeviceRebootedException {
        boolean success = false;

        try {
            // Before retrying, the nearest preceding default group's value is written once, and
            // then the queued values are written again. When no such group is found, only the
            // retry runs. The caller records the retry's row.
            RegisterGroup defaultValueRegisterGroup = this.findDefaultGroup(group, currentRegisterGroup);
            if (defaultValueRegisterGroup != null) {
                // Only the first register of the default group is written, with its current value
                // set to that group's default.
                Register register = defaultValueRegisterGroup.getRegisters().get(0);
                logger.info("Register: \t" + register.getAddress());
                ConsoleLogger.printlnInfo("Register: \t" + register.getAddress());
                logger.info("Default Value: \t" + defaultValueRegisterGroup.getDefaultValue());
                ConsoleLogger.printlnInfo("Default Value: \t" + defaultValueRegisterGroup.getDefaultValue());
                ConsoleLogger.printInfo("\n");

                String[][] data = new String[1][2];
                data[0][0] = RegisterUtil.formatAddress(register.getAddress(), true);
                if (monitor.isCanceled()) {
                    logger.info("User Cancelled");
                    return false;
                }

                logger.info("to set: \t" + defaultValueRegisterGroup.getDefaultValue());
                ConsoleLogger.printlnInfo("to set: \t" + defaultValueRegisterGroup.getDefaultValue());
                register.setCurrentValue(defaultValueRegisterGroup.getDefaultValue());

                data[0][1] = RegisterUtil.formatAddress(Integer.toHexString(register.getFullValue()), true);

                success = writeRegisterData(monitor, activeConnection, data, timeoutRebootCheck);
                ConsoleLogger.printlnWarning("RES=" + '\t' + success);
                logger.info("RES=" + '\t' + success);

                if (monitor.isCanceled()) {
                    logger.info("User Cancelled");
                    return false;
                }
            }

            if (monitor.isCanceled()) {
                logger.info("User Cancelled");
                return false;
            }
            // Re run
            success = writeRegisterData(monitor, activeConnection,
                    registerValue.toArray(new String[registerValue.size()][]), timeoutRebootCheck);

            return success;
        } catch (DeviceRebootedException e1) {
            if (monitor.isCanceled()) {
                logger.info("User Cancelled");
                return false;
            }
            logger.info("Restart Watchdog");
            if (commands.size() > 0) {
                ConsoleLogger.printlnInfo(ConsoleMessages.preCommandsMessage);
                success = UbootController.instance.runCommand(monitor, activeConnection, commands.get(0) + "\n");
                if (!success) {
                    ConsoleLogger.printlnWarning("Failed to execute watchdog, stop executing.");
                    monitor.setCanceled(true);
                }
            } else {
                ConsoleLogger.printlnWarning("No Watchdog command found.");
                monitor.setCanceled(true);
            }
            throw e1;
        } catch (DeviceNoResponseException noAutoRebootedException) {
            if (monitor.isCanceled()) {
                logger.info("User Cancelled");
                return false;
            }
            ConsoleLogger.printlnError("No auto Reboot");
            logger.info("No auto Reboot", noAutoRebootedException);
            throw noAutoRebootedException;
        }
    }

    /**
     * Returns false on cancel without writing. Otherwise it returns what
     * UbootController.writeRegisters reports, and the reboot and hang exceptions are passed on
     * unchanged for the callers to handle.
     */
    public boolean writeRegisterData(IProgressMonitor monitor, SerialConnection activeConnection, String[][] data,
            int timeoutRebootCheck) throws IOException, InvalidHexStringException, NullResultException,
                    DeviceNoResponseException, DeviceRebootedException {
        if (monitor.isCanceled()) {
            logger.info("User Cancelled");
            return false;
        }
        try {
            return UbootController.instance.writeRegisters(monitor, activeConnection, data, timeoutRebootCheck);
        } catch (DeviceRebootedException deviceRestartedExecption) {
            throw deviceRestartedExecption;
        } catch (DeviceNoResponseException noAutoRebootedException) {
            throw noAutoRebootedException;
        }
    }

    /**
     * Builds a result row from the registers' current values and stores it in the group. A
     * sequence group appends rows, so they stay in write order. Any other group inserts each row
     * at index 0, so its newest row comes first: writes of 1, 2 and 3 are stored as 3, 2, 1.
     */
    public void recordResult(Loop loop, RegisterGroup registerGroup, List<Register> registers, boolean success) {
        String[] outputResult = buildResultRow(loop, registers, success);
        if (registerGroup.isSequence()) {
            registerGroup.getEntries().add(outputResult);
        } else {
            registerGroup.getEntries().add(0, outputResult);
        }
    }

    /**
     * Looks back at most two places from current for a group that is neither init-value nor
     * default -1, and returns the first one found. If neither qualifies, the last group looked at
     * is returned. It is null when current sits at index 0, or when it is not in the list and
     * indexOf gives -1.
     */
    private RegisterGroup findDefaultGroup(RegisterGroupSet group, RegisterGroup current) {
        List<RegisterGroup> registerGroups = group.getRegisterGroups();
        int indexOf = registerGroups.indexOf(current);
        RegisterGroup result = null;

        // Example: with current at index 3, indexes 2 and 1 are checked. With current at index 1,
        // only index 0 is checked.
        for (int i = 1; i < 3; i++) {
            if (--indexOf >= 0) {
                result = registerGroups.get(indexOf);
                if (!result.isInitValue() && result.getDefaultValue() != -1) {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Handles a group with exactly one register. With default -1 it sweeps one value at a time
     * toward maxValue, or toward minValue when maxValue is -1, and then restores the register's
     * initial value. Otherwise it writes the default value once. The return value becomes
     * executeGroup's lastDefaultSuccess for default groups.
     */
    private boolean executeSingleOperation(final IProgressMonitor monitor, final SerialConnection activeConnection,
            final RunConfig runConfig, final RegisterGroup registerGroup, final RegisterGroupSet group,
            final List<String> commands, final Loop loop, final int timeoutRebootCheck)
            throws IOException, InvalidHexStringException, NullResultException, DeviceNoResponseException {
        ConsoleLogger.printlnInfo("Single  Operation");
        logger.info("Single  Operation");

        int maxvalue = registerGroup.getMaxValue();
        int minvalue = registerGroup.getMinValue();
        int defaultvalue = registerGroup.getDefaultValue();
        List<Register> registers = registerGroup.getRegisters();

        // A default of -1 means there is no default to apply, so this group is swept.
        if (defaultvalue == -1) {
            Register register = registers.get(0);
            int currentValue = register.getCurrentValue();
            logger.info("Register " + "--- " + " " + register.getName() + ": \t" + register.getAddress());
            logger.info("Init Value: \t" + currentValue);
            ConsoleLogger.printlnInfo("Register " + "--- " + " " + register.getName() + ": \t" + register.getAddress());
            ConsoleLogger.printlnInfo("Init Value: \t" + currentValue);
            ConsoleLogger.printInfo("\n");

            // A single data row is reused for every value: the address is set once here, and
            // executeSingleValue overwrites slot [0][1] for each value.
            String[][] data = new String[1][2];
            data[0][0] = RegisterUtil.formatAddress(register.getAddress(), true);

            try {
                // Both bounds are inclusive, and the start value is not written again. With
                // current 4, minValue 1 and maxValue -1 the values 3, 2 and 1 are written; with
                // maxValue 7 the values 5, 6 and 7 are written.
                if (maxvalue == -1) {
                    // Negative step.
                    for (int i = currentValue - 1; i >= minvalue; i--) {
                        boolean executeSingleValue = executeSingleValue(monitor, i, activeConnection, runConfig,
                                register, timeoutRebootCheck, data, loop, commands, registerGroup, group, registers);
                        if (!executeSingleValue) {
                            return false;
                        }
                    }
                } else {// Positive step.
                    for (int i = currentValue + 1; i <= maxvalue; i++) {

                        boolean executed = executeSingleValue(monitor, i, activeConnection, runConfig, register,
                                timeoutRebootCheck, data, loop, commands, registerGroup, group, registers);
                        if (!executed) {
                            return false;
                        }
                    }
                }
                return true;
            } finally {
                // A cancel makes this return false, replacing the try block's result and skipping
                // the restore. Otherwise the register's initial value is written back, and the try
                // block's return value stands.
                if (monitor.isCanceled()) {
                    logger.info("User Cancelled");
                    return false;
                }
                try {
                    logger.info("Reset Register Value");
                    register.setCurrentValue(register.getInitialValue());
                    UbootController.instance.writeRegisterValues(monitor, activeConnection,
                            this.toAddressValueStore(Collections.singletonList(register)));
                } catch (Throwable e2) {
                    ConsoleLogger.printlnWarning(ConsoleMessages.resetInitFailedMessage);
                    logger.debug(e2);
                }
            }
        } else {

            // Default branch: only the first register is written, once, with the group's default
            // value.
            Register register = registers.get(0);
            logger.info("Register: \t" + register.getAddress());
            ConsoleLogger.printlnInfo("Register: \t" + register.getAddress());
            logger.info("Default Value: \t" + registerGroup.getDefaultValue());
            ConsoleLogger.printlnInfo("Default Value: \t" + registerGroup.getDefaultValue());
            ConsoleLogger.printInfo("\n");

            String[][] data = new String[1][2];
            data[0][0] = RegisterUtil.formatAddress(register.getAddress(), true);

            boolean success = false;
            try {
                if (monitor.isCanceled()) {
                    logger.info("User Cancelled");
                    return false;
                }
                logger.info("to set: \t" + defaultvalue);
                ConsoleLogger.printlnInfo("to set: \t" + defaultvalue);
                register.setCurrentValue(defaultvalue);

                data[0][1] = RegisterUtil.formatAddress(Integer.toHexString(register.getFullValue()), true);

                success = writeRegisterData(monitor, activeConnection, data, timeoutRebootCheck);
                ConsoleLogger.printlnWarning("RES=" + '\t' + success);
                logger.info("RES=" + '\t' + success);

                if (monitor.isCanceled()) {
                    logger.info("User Cancelled");
                    return false;
                }

                // Returns true when the write completes without a cancel, even if
                // writeRegisterData reported false. This branch records no result row.
                return true;
            } catch (DeviceRebootedException e2) {
                if (monitor.isCanceled()) {
                    logger.info("User Cancelled");
                    return false;
                }
                if (commands.size() > 0) {
                    ConsoleLogger.printlnInfo(ConsoleMessages.preCommandsMessage);
                    boolean executeWatchDog = UbootController.instance.runCommand(monitor, activeConnection,
                            commands.get(0) + "\n");
                    if (!executeWatchDog) {
                        ConsoleLogger.printlnWarning("Failed to execute watchdog, stop executing.");
                        monitor.setCanceled(true);
                        return false;
                    }
                }
                return false;
            } catch (DeviceNoResponseException noAutoRebootedException) {
                if (monitor.isCanceled()) {
                    logger.info("User Cancelled");
                    return false;
                }
                ConsoleLogger.printlnWarning("\nDevice does not auto booted, please reboot it.");
                logger.error("NoAuto Reboot Exception", noAutoRebootedException);
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        boolean openConfirm = MessageDialog.openConfirm(Display.getDefault().getActiveShell(),
                                "Confirm", "Whether to boot by hand?");
                        runConfig.setTryToBoot(openConfirm);
                    }
                });
                if (!runConfig.isTryToBoot()) {
                    ConsoleLogger.printlnWarning(ConsoleMessages.stopExecutingMessage);
                    monitor.setCanceled(true);
                    return false;
                }

                boolean handleBootByHand = UbootController.instance.startKernel(monitor, activeConnection, commands);
                if (!handleBootByHand) {
                    ConsoleLogger.printlnWarning(ConsoleMessages.stopExecutingMessage);
                    monitor.setCanceled(true);
                    return false;
                }
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                if (commands.size() <= 0) {
                    ConsoleLogger.printlnWarning("No Watchdog command found.");
                    monitor.setCanceled(true);
                    return false;
                }
                ConsoleLogger.printlnInfo(ConsoleMessages.preCommandsMessage);
                boolean executeWatchDog = UbootController.instance.runCommand(monitor, activeConnection,
                        commands.get(0) + "\n");
                if (!executeWatchDog) {
                    ConsoleLogger.printlnWarning("Failed to execute watchdog, stop executing.");
                    monitor.setCanceled(true);
                    return false;
                }
                if (monitor.isCanceled()) {
                    logger.info("User Cancelled");
                    return false;
                }
                // After recovery the default is written once more. Its boolean result is not used,
                // so a recovery that reaches the end of this block falls through to the final
                // return true.
                try {
                    writeRegisterData(monitor, activeConnection, data, timeoutRebootCheck);
                } catch (DeviceRebootedException deviceRestartedException1) {
                    if (monitor.isCanceled()) {
                        logger.info("User Cancelled");
                        return false;
                    }
                    logger.info("Restart Watchdog");
                    if (commands.size() > 0) {
                        ConsoleLogger.printlnInfo(ConsoleMessages.preCommandsMessage);
                        executeWatchDog = UbootController.instance.runCommand(monitor, activeConnection,
                                commands.get(0) + "\n");
                        if (!executeWatchDog) {
                            ConsoleLogger.printlnWarning("Failed to execute watchdog, stop executing.");
                            monitor.setCanceled(true);
                            return false;
                        }
                    } else {
                        ConsoleLogger.printlnWarning("No Watchdog command found.");
                        monitor.setCanceled(true);
                        return false;
                    }
                    return false;
                } catch (DeviceNoResponseException noAutoRebootedException2) {
                    if (monitor.isCanceled()) {
                        logger.info("User Cancelled");
                        return false;
                    }
                    ConsoleLogger.printlnError("No auto Reboot");
                    logger.info("No auto Reboot", noAutoRebootedException2);
                    throw noAutoRebootedException2;
                }
            } finally {

                // A cancel seen at the end overrides every result above, including a successful
                // one.
                if (monitor.isCanceled()) {
                    logger.info("User Cancelled");
                    return false;
                }
            }

        }

        // Reached only when the hang path in the default branch recovered without being cancelled.
        return true;
    }

    /**
     * Writes one sweep value, taken from the loop index i, and records the row. Returns true to
     * continue the sweep. A reboot returns false after the first command is rerun. After a hang
     * and a manual boot, it returns the result of the retry.
     */
    private boolean executeSingleValue(IProgressMonitor monitor, int i, SerialConnection activeConnection,
            RunConfig runConfig, Register register, int timeoutRebootCheck, String[][] data, Loop loop,
            List<String> commands, RegisterGroup registerGroup, RegisterGroupSet group, List<Register> registers)
                    throws InvalidHexStringException, NullResultException, IOException, DeviceNoResponseException {

        if (monitor.isCanceled()) {
            logger.info("User Cancelled");
            return false;
        }

        boolean success = false;
        logger.info("to set: \t" + i);
        ConsoleLogger.printlnInfo("to set: \t" + i);
        register.setCurrentValue(i);

        // The value slot is written before the attempt, so the retry after a hang resends exactly
        // this value.
        data[0][1] = RegisterUtil.formatAddress(Integer.toHexString(register.getFullValue()), true);

        try {
            success = writeRegisterData(monitor, activeConnection, data, timeoutRebootCheck);

            ConsoleLogger.printlnWarning("RES=" + '\t' + success);
            logger.info("RES=" + '\t' + success);
            if (monitor.isCanceled()) {
                logger.info("User Cancelled");
                return false;
            }
            recordResult(loop, registerGroup, registers, success);
            // The row is recorded as OK or Fail from the write's result, and the sweep continues
            // either way.
            return true;
        } catch (DeviceRebootedException deviceRestartedException) {
            logger.debug(deviceRestartedException, deviceRestartedException);
            if (monitor.isCanceled()) {
                logger.info("User Cancelled");
                return false;
            }
            recordResult(loop, registerGroup, registers, false);
            logger.info("Restart Watchdog");
            if (commands.size() > 0) {
                ConsoleLogger.printlnInfo(ConsoleMessages.preCommandsMessage);
                boolean executeWatchDog = UbootController.instance.runCommand(monitor, activeConnection,
                        commands.get(0));
                if (!executeWatchDog) {
                    ConsoleLogger.printlnWarning("Failed to execute watchdog, stop executing.");
                    monitor.setCanceled(true);
                }
            } else {
                ConsoleLogger.printlnWarning("No Watchdog command found.");
                monitor.setCanceled(true);
            }
        } catch (DeviceNoResponseException noAutoRebootedException) {
            // The hang path asks the user on the UI thread. It records Fail for every refusal or
            // failure, except a failed command rerun, which returns without a row.
            logger.debug(noAutoRebootedException, noAutoRebootedException);
            if (monitor.isCanceled()) {
                logger.info("User Cancelled");
                return false;
            }

            ConsoleLogger.printlnWarning("\nDevice does not auto booted, please reboot it.");
            logger.error("NoAuto Reboot Exception", noAutoRebootedException);
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    boolean openConfirm = MessageDialog.openConfirm(Display.getDefault().getActiveShell(), "Confirm",
                            "Whether to boot by hand?");
                    runConfig.setTryToBoot(openConfirm);
                }
            });

            if (runConfig.isTryToBoot()) {
                boolean handleBootByHand = UbootController.instance.startKernel(monitor, activeConnection, commands);
                if (handleBootByHand) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                    if (commands.size() > 0) {
                        ConsoleLogger.printlnInfo(ConsoleMessages.preCommandsMessage);
                        boolean executeWatchDog = UbootController.instance.runCommand(monitor, activeConnection,
                                commands.get(0) + "\n");
                        if (!executeWatchDog) {
                            ConsoleLogger.printlnWarning("Failed to execute watchdog, stop executing.");
                            monitor.setCanceled(true);
                            return false;
                        }
                    } else {
                        recordResult(loop, registerGroup, registers, false);
                        ConsoleLogger.printlnWarning("No Watchdog command found.");
                        monitor.setCanceled(true);
                        return false;
                    }
                    if (monitor.isCanceled()) {
                        logger.info("User Cancelled");
                        return false;
                    }
                    success = false;
                    try {
                        // The shared data row is wrapped in a list, so executeDefaultValue resends
                        // this same value after writing the nearby default group.
                        List<String[]> datas = new ArrayList<String[]>();
                        datas.add(data[0]);
                        success = executeDefaultValue(monitor, activeConnection, runConfig, registerGroup, group,
                                commands, loop, timeoutRebootCheck, datas);
                    } catch (DeviceRebootedException e) {
                        e.printStackTrace();
                        return false;
                    } catch (DeviceNoResponseException noreboot) {
                        noreboot.printStackTrace();
                        throw noreboot;
                    } finally {
                        recordResult(loop, registerGroup, registers, success);
                    }

                    // The sweep continues only if the retry succeeded. Either way, the row was
                    // already recorded in the finally.
                    return success;

                } else {
                    recordResult(loop, registerGroup, registers, false);
                    ConsoleLogger.printlnWarning(ConsoleMessages.stopExecutingMessage);
                    monitor.setCanceled(true);
                    return false;
                }

            } else {
                recordResult(loop, registerGroup, registers, false);
                ConsoleLogger.printlnWarning(ConsoleMessages.stopExecutingMessage);
                monitor.setCanceled(true);
            }
        }
        // Reached after the reboot path and after a refused boot prompt, both of which end the
        // sweep.
        return false;
    }

    /**
     * A reused field, not a local: buildResultRow clears it on every call, so it holds only the
     * last row's registers.
     */
    LinkedHashMap<String, Register> registerMap = new LinkedHashMap<String, Register>();

    /**
     * Makes one result row of current values, ordered by the loop's register names, followed by OK
     * or Fail, and prints it as a two-line table. Registers named in the group replace the loop's
     * own entries under the same name, so the group's live objects supply the values.
     */
    private String[] buildResultRow(Loop loop, List<Register> groupList, boolean value) {
        StringBuilder sb = new StringBuilder();
        sb.append("Result:\n");
        registerMap.clear();
        // Filling in names first fixes the column order. Names without a matching register stay
        // null and are skipped in both the header and the values.
        for (String name : loop.getRegisterNames()) {
            registerMap.put(name, null);
        }

        for (Register registerModel : loop.getRegisters()) {
            registerMap.put(registerModel.getName(), registerModel);
        }

        // Group registers are put last, so for a shared name the group's Register object is the
        // one read. A name not yet in the map is added at the end.
        for (Register registerModel : groupList) {
            registerMap.put(registerModel.getName(), registerModel);
        }

        Set<String> keySet = registerMap.keySet();
        for (String key : keySet) {
            if (registerMap.get(key) == null) {
                continue;
            }
            appendCell(sb, registerMap.get(key).getName());
        }
        appendCell(sb, "Result");
        sb.append("\n");

        // The array has one slot per key plus one for the status. Skipped null keys leave the
        // slots after the last value null, and the status always takes the final slot.
        String[] result = new String[registerMap.size() + 1];
        int index = 0;
        for (String key : keySet) {
            if (registerMap.get(key) == null) {
                continue;
            }
            result[index] = registerMap.get(key).getCurrentValue() + "";
            appendCell(sb, result[index]);
            index++;
        }

        // The boolean passed in becomes the final cell: true gives OK and false gives Fail.
        if (value) {
            result[result.length - 1] = "OK";
        } else {
            result[result.length - 1] = "Fail";
        }
        appendCell(sb, result[result.length - 1]);
        sb.insert(0, "\n*****************************" + "Training Result Begin" + "****************************************\n");
        sb.append("\n*****************************" + "Training Result End" + "******************************************\n");
        String output = sb.toString();
        ConsoleLogger.printlnInfo(output);
        logger.info(output);
        return result;
    }

    /**
     * Pads a cell to 16 characters. For a value of length L, the loop adds 16 - L spaces, so "abc"
     * gets 13. Values of 16 or more characters get no space after them. A null value appends
     * nothing at all.
     */
    static void appendCell(StringBuilder sb, String v) {
        if (v == null) {
            return;
        }
        sb.append(v);
        for (int n = 15 - v.length(); n-- > -1;) {
            sb.append(" ");
        }
    }

    /**
     * Turns registers into formatted address and total-value pairs for writeRegisterValues. A
     * register whose hex formatting fails is logged and left out. Registers sharing an address
     * write the same key.
     */
    private AddressValueStore toAddressValueStore(List<Register> registerList) {
        AddressValueStore readData = new AddressValueStore();
        for (Register register : registerList) {
            try {
                readData.putValue(RegisterUtil.formatAddress(register.getAddress(), true),
                        RegisterUtil.formatAddress(Integer.toHexString(register.getTotalValue()), true));
            } catch (InvalidHexStringException e) {
                e.printStackTrace();
                logger.warn(e.getClass().getSimpleName(), e);
            }
        }
        return readData;
    }

    /**
     * Reads the current word of every register's address in one readRegisters call. It stores each
     * word as the register's total value and prints a dump. Thrown exceptions are what make
     * loadRegisters try again.
     */
    private void readRegisterValues(IProgressMonitor monitor, SerialConnection connection, List<Register> registerList)
            throws RemoteNoResponseException, InvalidHexStringException, NullResultException, IOException,
            TimeoutException {
        AddressValueStore rd = new AddressValueStore();
        for (Register registerModel : registerList) {
            String address = registerModel.getAddress();
            // The store is filled with keys whose value is null, and readRegisters fills in the
            // values. Registers sharing an address become one key.
            rd.putValue(RegisterUtil.formatAddress(address, true), null);
        }
        UbootController.instance.readRegisters(monitor, connection, rd);
        for (Register registerModel : registerList) {
            String address = registerModel.getAddress();
            String value = rd.getValue(RegisterUtil.formatAddress(address, true));
            // The value is looked up by the same formatted address. The low 32 bits of the parsed
            // long become the total value.
            registerModel.setTotalValue((int) RegisterUtil.hexToLong(value));
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\n=========register values start===============\n");
        for (Register registerModel : registerList) {
            String address = registerModel.getAddress();
            String hexString = Integer.toHexString(registerModel.getTotalValue());
            sb.append(address + "\t" + "=" + '\t' + hexString + "\n");
        }
        sb.append("\n=========register values end===============\n");
        ConsoleLogger.printlnInfo(sb.toString());
        logger.info(sb.toString());

    }

    private void showNoConnectionWarning() {
        MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning,
                Messages.NoConnectionFound);

    }

    /**
     * True only while a job scheduled by runTraining runs. It is set in aboutToRun and cleared in
     * done, and runScript and runCommand never change it.
     */
    public boolean running = false;

    /**
     * Private, so the only instance is the one created for the static instance field.
     * UbootController is added as a job listener before any other listener can be added.
     */
    private TrainingController() {
        jobListeners.add(UbootController.instance);
    }

    /**
     * Runs one command in a UbootController job. When that job ends OK and a training is ready, it
     * starts the training with the same settings. The conditions match runTraining's early
     * returns, so a run that would be dropped is not scheduled at all.
     */
    public void runScript(final String command, final int timeout, final RunConfig runConfig,
            final NetworkConfig boardConfig, final boolean autoDownloading, final boolean isConfigBoard,
            final int rebootCheckTimeout) {

        final IConnection<?> activeConnection = ConnectionManager.INSTANCE.getActiveConnection();
        if (activeConnection == null || !activeConnection.isConnected()) {
            showNoConnectionWarning();
            return;
        }

        if (!(activeConnection instanceof SerialConnection)) {
            showNotSerialWarning();
            return;
        }

        Job job = UbootController.instance.createTrainingJob((SerialConnection) activeConnection, command, timeout);
        job.addJobChangeListener(new JobChangeAdapter() {
            // The buffer stream is removed first, before the decision whether a training run
            // follows.
            public void done(IJobChangeEvent event) {
                activeConnection.removeOutputStream(UbootController.instance.bufferStream);
                IStatus result = event.getResult();
                // A null or non-OK result, a missing training, or auto download without board
                // settings ends the chain here; such a run goes on to the usual cleanup below.
                if (result != null && result.isOK() && runConfig != null && runConfig.getTraining() != null
                        && (!autoDownloading || (boardConfig != null))) {
                    ConsoleLogger.printlnInfo("\nPlease wait for 10s, then execute kernel training.");
                    logger.info("Please wait for 10s, then execute kernel training.");
                    try {
                        // Waits 10 seconds on the thread delivering the done event, so the device
                        // has time before training starts. An interrupt only cuts the wait short.
                        Thread.sleep(10000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    // runTraining opens dialogs on failure, so it is posted to the UI thread. Its
                    // checked exceptions are logged there, not thrown.
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            try {
                                instance.runTraining(runConfig, boardConfig, autoDownloading, isConfigBoard,
                                        rebootCheckTimeout);
                            } catch (NullResultException e) {
                                e.printStackTrace();
                                logger.warn("error ", e);
                            } catch (IOException e) {
                                e.printStackTrace();
                                logger.warn("error ", e);
                            } catch (TimeoutException e) {
                                e.printStackTrace();
                                logger.warn("error ", e);
                            } catch (InvalidHexStringException e) {
                                e.printStackTrace();
                                logger.warn("error ", e);
                            }
                        }
                    });
                    // Returning here skips updateOutputStreams and fireJobDone for this job. The
                    // training job scheduled above fires its own start and done events.
                    return;
                }
                UbootController.instance.updateOutputStreams();

                fireJobDone();

            }

            // The same start sequence as runTraining, but without the state listeners, auto
            // receive or the running flag.
            public void aboutToRun(IJobChangeEvent event) {
                UbootController.instance.resetOutputStreams();
                fireJobStarted(event.getJob());
                activeConnection.addOutputStream(UbootController.instance.bufferStream);
            }
        });
        job.setUser(false);
        job.schedule();
    }

    /**
     * Runs a single command in a UbootController job, with no training afterwards. Its listener
     * only moves the buffer stream and fires job start and done.
     */
    public void runCommand(String command, final int timeout) {
        final IConnection<?> activeConnection = ConnectionManager.INSTANCE.getActiveConnection();
        if (activeConnection == null || !activeConnection.isConnected()) {
            showNoConnectionWarning();
            return;
        }

        if (!(activeConnection instanceof SerialConnection)) {
            showNotSerialWarning();
            return;
        }

        Job job = UbootController.instance.createTrainingJob((SerialConnection) activeConnection, command, timeout);
        job.addJobChangeListener(new JobChangeAdapter() {
            // The buffer stream is detached before the streams are restored, so output after the
            // command no longer goes to the buffer.
            public void done(IJobChangeEvent event) {
                activeConnection.removeOutputStream(UbootController.instance.bufferStream);
                UbootController.instance.updateOutputStreams();

                fireJobDone();

            }

            public void aboutToRun(IJobChangeEvent event) {
                UbootController.instance.resetOutputStreams();
                fireJobStarted(event.getJob());
                activeConnection.addOutputStream(UbootController.instance.bufferStream);
            }
        });
        job.setUser(false);
        job.schedule();
    }

    @Override
    public void perspectiveOpened(IWorkbenchPage page, IPerspectiveDescriptor perspective) {

    }

    @Override
    public void perspectiveClosed(IWorkbenchPage page, IPerspectiveDescriptor perspective) {

    }

    /**
     * Only the training perspective, identified by the class name of Perspective, pauses output.
     * Other perspectives are ignored.
     */
    @Override
    public void perspectiveDeactivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {

        if (perspective.getId().equals(Perspective.class.getName())) {
            pauseTraining();
        }
    }

    /**
     * Pausing only resets UbootController's output streams; a running job keeps running.
     */
    private void pauseTraining() {
        UbootController.instance.resetOutputStreams();
    }

    /**
     * Restores UbootController's output streams; the perspective activation callback calls it.
     */
    private void resumeTraining() {
        UbootController.instance.updateOutputStreams();
    }

    @Override
    public void perspectiveSavedAs(IWorkbenchPage page, IPerspectiveDescriptor oldPerspective,
            IPerspectiveDescriptor newPerspective) {

    }

    @Override
    public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, IWorkbenchPartReference partRef,
            String changeId) {

    }

    /**
     * When the training perspective becomes active, the console is looked up before the streams
     * are restored.
     */
    @Override
    public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {

        if (perspective.getId().equals(Perspective.class.getName())) {
            ConsoleProvider.getConsole();
            resumeTraining();
        }

    }

    @Override
    public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {

    }

    @Override
    public void perspectivePreDeactivate(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
    }

    /**
     * A listener already in the list is ignored, so it is never notified twice. Removal takes out
     * the single copy.
     */
    public void addJobListener(JobCallback listener) {
        if (jobListeners.contains(listener)) {
            return;
        }
        jobListeners.add(listener);
    }

    public void removeJobListener(JobCallback listener) {
        jobListeners.remove(listener);
    }

    /**
     * Duplicates are refused here too. A listener added while a notification is queued is called
     * by it, because the list is read when the posted runnable runs.
     */
    public void addStateListener(StateListener listener) {
        if (stateListeners.contains(listener)) {
            return;
        }
        stateListeners.add(listener);
    }

    public void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }
}
