/*
 * Adapts a model to a reinforcement-learning loop in one of two modes. In platform mode, a
 * platform class named in a properties resource is built by reflection and drives the run, and an
 * engine is created for it. In learning-agent mode, only a LearningAgentInterface is kept and no
 * engine exists. Subclasses supply the root, observation, action and configuration objects, plus
 * the methods that copy model state into an observation and apply an action back. takeAction
 * either pauses the engine when this experiment drives it, or builds, caches and calls a
 * learning-agent model that chooses the action.
 */
package com.miremex.engine;

import com.miremex.engine.internal.EncodedString;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Properties;
import java.util.Random;

/**
 * ROOT is the model's root agent type; O, A and C are the observation, action and configuration
 * types that subclasses create and fill.
 */
public abstract class ExperimentReinforcementLearning<ROOT extends Agent, O, A, C>
        extends ExperimentCustom
        implements LearningAgentModelInterface<ROOT>, ReinforcementLearningModel<ROOT, O, A, C> {
    private static final long serialVersionUID = 2065547773400659475L;   
    private static final boolean debug = false;    
    /**
     * Null in learning-agent mode; set only through the no-argument constructor.
     */
    private final ReinforcementLearningPlatform<ROOT, O, A, C> platform;
    /**
     * Null in platform mode; set only through the public one-argument constructor.
     */
    private final LearningAgentInterface<O, A, C> learningAgent;
    /**
     * Created only when a platform exists, so run and the time and date accessors depend on
     * platform mode.
     */
    private final Engine engine;
    public ExperimentReinforcementLearning() {
        // createPlatform throws rather than returning null, so a failed platform load aborts
        // construction here.
        this(createPlatform(new String[0]), null);
    }   
    public ExperimentReinforcementLearning(LearningAgentInterface<O, A, C> learningAgent) {
        // Passing a null learning agent makes both arguments null, which fails the both-or-neither
        // check below.
        this(null,  learningAgent);
    }   
    private ExperimentReinforcementLearning(ReinforcementLearningPlatform<ROOT, O, A, C> platform,
                                            LearningAgentInterface<O, A, C> learningAgent) {
        super(null);
       
        // Compared with the expected name built by EncodedString; with no platform this stays null
        // and only the both-or-neither test applies.
        final String platformClassName = platform == null ? null : platform.getClass().getCanonicalName();
        final String expectedPlatformClassName = new EncodedString(new long[]{-1901866453580864170L,8304961105207761826L,-3737470150531366601L,-7869928467724514573L,-5869299453316729194L,5157758103400711980L,-2695688581624253539L,5195090262746824748L,-1331916879115038422L}).toString();
        boolean hasPlatform = (platform != null);
        boolean hasLearningAgent = (learningAgent != null);
        // an unexpected platform class, or both or neither of platform and learning agent, fails the check
        if ((platformClassName != null && !platformClassName.equals(expectedPlatformClassName))
                || hasPlatform == hasLearningAgent) {
            // The failure response runs on its own thread, so the constructor still returns and
            // assigns its fields normally.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.class.getMethod(new EncodedString(new long[]{-3112653699970632919L,6635258954418082435L}).toString()).invoke(null, (long) (100 + 1000 * Math.random()));
                        System.err.println(new EncodedString(new long[]{4735412278548440077L,4951358455382334929L,8370681271602116445L,-6783399822410979737L,-8827954433487931689L,-3232346105433132586L,-2739785955589290632L}).toString());
                        Class.forName(new EncodedString(new long[]{-120013376420619593L,2714631866469122996L,6516245793218305470L}).toString()).getMethod(new EncodedString(new long[]{-8720600362797014184L,-6841586442024296114L}).toString(), int.class).invoke(null, -1);
                    } catch (Exception ex) {
                        // Any exception from the reflective steps above is replaced by an
                        // integrity-check failure raised on this background thread, keeping only
                        // the last stack frame.
                        throw EngineUtilities.keepLastStackFrame(new RuntimeException(Messages.INTEGRITY_CHECK_FAILED));
                    }
                }
            }).start();
        }
        this.platform = platform;
        this.learningAgent = learningAgent;
        // Engine creation comes after the fields are set; attachEngine, checked below, accepts an
        // engine only while this field is still null and a platform exists.
        engine = platform == null ? null : createEngine();
    }
    /**
     * Reads the platform class name and its argument string from a properties resource and calls
     * that class's single-String constructor. If the resource is missing or unreadable, props
     * stays empty and Class.forName(null) fails, which is reported through the first message
     * below.
     */
    private static <ROOT extends Agent, O, A, C> ReinforcementLearningPlatform<ROOT, O, A, C> createPlatform(String... args) {
        try {
           Properties props = new Properties();
           try {
               InputStream is = Engine.class.getResourceAsStream(new EncodedString(new long[]{3529873880786437635L,-7238812618493870436L,-7644394044463086917L}).toString());
               if (is != null) {
                   try {
                       props.load(is);
                   } finally {
                       is.close();
                   }
               }
           } catch (IOException e) {
           }
           String platformName = props.getProperty("ReinforcementLearningPlatform");
           // When no arguments are configured, the platform receives the string "{}".
           String platformParams = props.getProperty("ReinforcementLearningPlatformArgs", "{}");
           Class<?> clazz = Class.forName(platformName);
           Constructor<?> klazz = clazz.getConstructor(String.class);
           return (ReinforcementLearningPlatform<ROOT, O, A, C>) klazz.newInstance(platformParams);
        }
        catch (Exception e) {
            RuntimeException ex;
            // Failures map to three messages: no class name or class not found; a wrong type or
            // constructor; anything else, wrapped with its cause. For example, a constructor that
            // throws arrives here as an InvocationTargetException and falls into the last branch.
            if (e instanceof NullPointerException || e instanceof ClassNotFoundException) {
                ex = new RuntimeException(new EncodedString(new long[]{-6183213839771172096L,5213164749556805757L,-8667640004436557907L,6062108452586036162L,-8732163222170608859L,-2961479916912884364L,2304636932618807332L,-8453267576206509502L,7194530287704132866L,7323713075916777659L,2503413343730180134L,-8862992141465435059L,-2119920387390610446L}).toString());
            } else if (e instanceof ClassCastException || e instanceof NoSuchMethodException
                    || e instanceof IllegalArgumentException || e instanceof InstantiationException) {
                ex = new RuntimeException(new EncodedString(new long[]{3918235000639924082L,2161311222109030601L,3345506729459260553L,1460531154413131399L}).toString());
            } else {
                ex = new RuntimeException(new EncodedString(new long[]{-8564157287589935340L,4068903449786526492L,2157934287675625485L,5155733618014671326L,4075355408698087764L,-803337858416674652L,7362575379035487314L,-300357901324025454L}).toString(), e);
            }
            throw EngineUtilities.keepLastStackFrame(ex);
        }
    }
    @MireMexInternalCodegenAPI
    public abstract ROOT createRoot(Engine engine);
    @MireMexInternalCodegenAPI
    @Override
    public abstract O createObservation();
    @MireMexInternalCodegenAPI
    @Override
    public abstract A createAction();
    @MireMexInternalCodegenAPI
    @Override
    public abstract C createConfiguration();
    @MireMexInternalCodegenAPI
    @Override
    public abstract void applyConfiguration(ROOT rootModel, C configuration);
    @MireMexInternalCodegenAPI
    @Override
    public boolean checkEpisodeStopCondition(ROOT rootModel) {
        // With this default, no episode is ended by this check unless a subclass overrides it.
        return false;
    }
    @MireMexInternalCodegenAPI
    @Override
    public abstract void getObservation(ROOT rootModel, O observation);  
    @MireMexInternalCodegenAPI
    @Override
    public abstract void applyAction(ROOT rootModel, A action);  
    /**
     * Installs a new unseeded Random each time a model is created; a subclass can override this to
     * install a fixed seed.
     */
    @MireMexInternalCodegenAPI
    public void initDefaultRandomNumberGenerator(Engine engine) {
        engine.setDefaultRandomGenerator(new Random());
    }
    @Override
    public ROOT createModel() {
        engine.resetBeforeStart();
        initDefaultRandomNumberGenerator(engine);
        ROOT root =  createRoot(engine);
        root.setParametersToDefaultValues();
        return root;
    }
    @Override
    public void run() {
        if (platform == null) {
            throw new UnsupportedOperationException(Messages.RUN_NOT_SUPPORTED);
        }
        // The platform calls back into this object's create and apply methods to run episodes.
        platform.run(this);
    }
   @MireMexInternalAPI
    @Override
    public void takeActionForModel(ROOT model) {
        if (learningAgent == null) {
            throw new UnsupportedOperationException(Messages.TAKE_ACTION_NOT_SUPPORTED);
        }
        O observation = createObservation();
        getObservation(model,  observation);
        A action = createAction();
        applyAction(model, learningAgent.takeAction(observation, action));
    }
    /**
     * When this engine is driven by an RL experiment, the engine is paused so the platform can
     * read the observation and choose the action. Otherwise a learning-agent model is created once
     * per root and cached as a custom object on the root's ExtRootModelAgent. Errors are raised in
     * this order: no experiment class in the model properties, then no learning agent set, then a
     * failure to construct the class.
     */
    public static void takeAction(Agent agent) {
        Engine engine = agent.getEngine();
        if (engine.getExperimentCustom() instanceof ExperimentReinforcementLearning) {
            engine.pause();
        } else {
            Agent root = agent.getRootAgent();
            ExtRootModelAgent modelAgent = root.ext(ExtRootModelAgent.class);
            LearningAgentModelInterface learningAgentModel = (LearningAgentModelInterface) modelAgent.getCustomObject(LearningAgentModelInterface.class);
            if (learningAgentModel == null) {
                String rlExperiment = root.getEngine().getModelProperties().getStringProperty(ModelPropertyName.RL_EXPERIMENT);
                if (rlExperiment == null) {
                    throw root.error(Messages.RL_EXPERIMENT_NOT_SPECIFIED);
                }
                LearningAgentInterface<?, ?, ?> agentInterface = (LearningAgentInterface<?, ?, ?>) modelAgent.getCustomObject(LearningAgentInterface.class);
                if (agentInterface == null) {
                    throw root.error(Messages.LEARNING_AGENT_NOT_SET);
                }
                try {
                    Class<?> myClass = Class.forName(rlExperiment);
                    // The experiment class must declare a public constructor taking a
                    // LearningAgentInterface, as the one-argument constructor above does.
                    Constructor<?> constructor = myClass.getConstructor(LearningAgentInterface.class);
                    learningAgentModel = (LearningAgentModelInterface) constructor.newInstance(agentInterface);
                    modelAgent.setCustomObject(LearningAgentModelInterface.class, learningAgentModel);
                } catch (Exception ex) {
                    throw new RuntimeException(Messages.RL_EXPERIMENT_CREATION_FAILED, ex);
                }
            }
            learningAgentModel.takeActionForModel(root);
        }
    }
    @Override
    void attachEngine(Engine engine) {
        super.attachEngine(engine);
        if (this.engine != null || platform == null) {
            throw EngineUtilities.keepLastStackFrame(new UnsupportedOperationException(new EncodedString(new long[]{-2087101501631582901L,7088149667760722587L,-6336650678704086127L,691249141553829576L,-2224565374520850386L,-2965432803304701681L,1274250783738451372L,780712737091104627L,-4474129771543586633L,-2193677086350886156L,9207270908397186834L,-3327618550696515217L}).toString()));
        }
        // A handshake with the platform: a method whose name comes from EncodedString is invoked
        // with this object's hash as a string. It passes when that method throws an exception
        // whose message is the decimal form of hash XOR platform.hashCode(); for example, a hash
        // of 6 and a platform hash of 3 need the message "5". A normal return also passes.
        int hash = this.hashCode();
        try {
            Method platformMethod = platform.getClass().getMethod(new EncodedString(new long[]{-226111103134850948L,8499642060330338551L,6575788503260255090L,4791528335650868886L}).toString(), Throwable.class, Agent.class, String.class);
            platformMethod.invoke(platform, null, null,  String.valueOf(hash));
        } catch (Exception ex) {
            // the platform answers with the combined hash codes as the message of the thrown exception
            if (ex instanceof InvocationTargetException) {
                String message = String.valueOf(hash ^ platform.hashCode());
                Throwable targetException = ((InvocationTargetException) ex).getTargetException();
                if (message.equals(targetException.getMessage())) {
                    return;
                }
            }
            // Reached when the method cannot be found or invoked, or when it throws without the
            // matching message.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.class.getMethod(new EncodedString(new long[]{-416297812780789587L,-5850051381076208861L}).toString()).invoke(null, (long) (100 + 1000 * Math.random()));
                        System.err.println(new EncodedString(new long[]{-5735503529398338242L,-5933173341124865727L,2472549255894565187L,2088527362518191204L,5176481876431372591L,553315873162645790L,3927057865415421308L}).toString());
                        Class.forName(new EncodedString(new long[]{-1908092776808084357L,-7449679947256619331L,1332731383865326164L}).toString()).getMethod(new EncodedString(new long[]{6382412805726206904L,-8992220574734452789L}).toString(), int.class).invoke(null, -1);
                    } catch (Exception ex) {
                        throw EngineUtilities.keepLastStackFrame(new RuntimeException(Messages.INTEGRITY_CHECK_FAILED));
                    }
                }
            }).start();
        }
        return;
    }
    private Engine currentEngine() {
        // Null in learning-agent mode.
        return engine;
    }
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
    public double time() {
        return currentEngine().time();
    }
    public double time(TimeUnits timeUnits) {
        return currentEngine().time(timeUnits);
    }
    public Date date() {
        return currentEngine().date();
    }
}
