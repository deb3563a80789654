import com.miremex.engine.Agent;
import com.miremex.engine.AgentArrayList;
import com.miremex.engine.Engine;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.ExperimentSimulation;
import com.miremex.engine.ExtEnvironmentContinuous;
import com.miremex.engine.LayoutType;
import com.miremex.engine.gui.ExperimentHost;

/**
 * A small model as its author writes it against the engine: bugs wander over a 100 x 100 meadow
 * (continuous space), each walking to a random point and choosing another on arrival; a cyclic
 * event of the meadow counts the bugs in its left half every time unit.
 */
public class Meadow extends Agent {
    /** Parameter: how many bugs the meadow holds */
    public int bugCount = 20;

    /** Sum over the ticks of the bugs seen in the left half */
    public int leftHalfSightings;
    public int ticks;

    public final AgentArrayList<Bug> bugs = new AgentArrayList<>(this);

    /** Counts the bugs in the left half once per time unit */
    public final EventTimeout census = new EventTimeout(this) {
        @Override
        public void execute() {
            super.execute();
            ticks++;
            for (Bug bug : bugs) {
                if (bug.getX() < 50) {
                    leftHalfSightings++;
                }
            }
        }
    };

    public Meadow(Engine engine) {
        super(engine, null, null);
    }

    @Override
    protected void onCreate() {
        ExtEnvironmentContinuous space = ext(ExtEnvironmentContinuous.class);
        space.setupSpace(100, 100);
        space.setLayoutType(LayoutType.LAYOUT_RANDOM);
        bugs.setEnvironment(this);
        for (int i = 0; i < bugCount; i++) {
            Bug bug = new Bug(this, bugs);
            bugs._add(bug);
            bug.create();
        }
        space.applyLayout();
    }

    @Override
    public void onStartup() {
        census.setCyclic(1);
        census.restart(1);
        for (Bug bug : bugs) {
            bug.start();
        }
    }

    /** A bug: walks at 2 m (20 pixels at the default scale) per time unit to random points of the meadow */
    public static class Bug extends Agent {
        public int arrivals;

        public Bug(Meadow meadow, AgentArrayList<Bug> population) {
            super(null, meadow, population);
        }

        @Override
        public void onStartup() {
            setSpeed(2);
            wander();
        }

        @Override
        public void onArrival() {
            arrivals++;
            wander();
        }

        private void wander() {
            moveTo(uniform(0, 100), uniform(0, 100));
        }
    }

    /** The experiment: runs the meadow until model time 50 */
    public static class MeadowExperiment extends ExperimentSimulation<Meadow> {
        @Override
        protected Meadow createRoot(Engine engine) {
            engine.setStopTime(50);
            return new Meadow(engine);
        }

        @Override
        public void onError(Throwable error) {
            error.printStackTrace();
        }

        @Override
        public void setupRootParameters(Meadow root, boolean paramsRestored) {
            root.bugCount = 20;
        }
    }

    /** What a generated main does: an experiment, a host over it, launched without a browser */
    public static void main(String[] args) throws InterruptedException {
        MeadowExperiment experiment = new MeadowExperiment();
        ExperimentHost host = new ExperimentHost(experiment);
        experiment.getEngine().getDefaultRandomGenerator().setSeed(1);
        host.launch(false, true);
        while (experiment.getState() != MeadowExperiment.FINISHED && experiment.getState() != MeadowExperiment.ERROR) {
            Thread.sleep(10);
        }
        Meadow meadow = (Meadow) experiment.getEngine().getRoot();
        int arrivals = 0;
        for (Bug bug : meadow.bugs) {
            arrivals += bug.arrivals;
        }
        System.out.println("state: " + experiment.getState());
        System.out.println("model time: " + meadow.time());
        System.out.println("census ticks: " + meadow.ticks);
        System.out.printf("bugs in the left half on average: %.2f of %d%n", (double) meadow.leftHalfSightings / meadow.ticks, meadow.bugCount);
        System.out.println("points reached by the bugs: " + arrivals);
        host.close();
    }
}
