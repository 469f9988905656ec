// Stand-in for the host (z9 access-control server): the database layer (Hibernate 5 on H2).
package z9.db;

import java.util.*;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import z9.daemon.Z9DaemonGlobals;
import z9.db.devstatedelta.BatteryStateDelta;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.om.Account;
import z9.om.Site;
import z9.om.cred.Cred;
import z9.om.cred.CredTemplate;
import z9.om.cred.priv.*;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.dev.DevType;
import z9.om.dev.state.BatteryState;
import z9.om.dev.types.Controller;
import z9.om.dev.types.DevGroup;
import z9.om.dev.types.Door;
import z9.om.evt.Evt;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtCode;
import z9.om.policy.TemplatedPolicy;
import z9.om.policy.templated.ScheduledDoorModePolicy;
import z9.om.sched.*;
import z9.om.sync.SyncStateElement;

public class DbFacade {
    private static SessionFactory sessionFactory;

    private final Logger logger;

    public DbFacade(Logger logger, Z9DaemonGlobals daemonGlobals) {
        this.logger = logger;
    }

    private static synchronized SessionFactory sessionFactory() {
        if (sessionFactory == null) {
            Configuration cfg = new Configuration()
                    .setProperty("hibernate.connection.url", System.getProperty("z9.db.url", "jdbc:h2:mem:z9;DB_CLOSE_DELAY=-1"))
                    .setProperty("hibernate.connection.username", "sa")
                    .setProperty("hibernate.connection.password", "")
                    .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                    .setProperty("hibernate.hbm2ddl.auto", "update")
                    // eager associations load by extra selects, so Criteria never returns a root twice
                    .setProperty("hibernate.max_fetch_depth", "0");
            for (Class<?> c : List.of(Account.class, Site.class, Dev.class, Controller.class, Door.class, DevGroup.class,
                    TemplatedPolicy.class, ScheduledDoorModePolicy.class, Sched.class, SchedElement.class, HolCal.class,
                    Hol.class, HolType.class, Cred.class, CredTemplate.class, CredHolder.class, Priv.class,
                    DoorAccessPriv.class, DoorAccessPrivElement.class, PrivBinding.class, Evt.class, SyncStateElement.class))
                cfg.addAnnotatedClass(c);
            sessionFactory = cfg.buildSessionFactory();
        }
        return sessionFactory;
    }

    public Session openSession() {
        Session session = sessionFactory().openSession();
        session.beginTransaction();
        return session;
    }

    public static void flushAndCommit(Session session) {
        session.flush();
        session.getTransaction().commit();
        session.beginTransaction();
    }

    public static void closeSession(Logger logger, Session session) {
        try {
            if (session.getTransaction().isActive())
                session.getTransaction().rollback();
        } catch (RuntimeException e) {
            logger.warn("closeSession: rollback failed: " + e);
        } finally {
            session.close();
        }
    }

    public void saveEvt(String logPrefix, Session session, EvtBuilder builder) {
        session.save(builder.getEvt());
        if (logger.isDebugEnabled())
            logger.debug(logPrefix + "saveEvt: Evt[" + builder.getEvt().unid + "]");
    }

    public void changeDevAspectState(String logPrefix, Session session, Integer unid, DevAspectStateDelta... deltas) {
        Object dev = Hibernate.unproxy(session.get(Dev.class, unid));
        if (dev == null)
            throw new IllegalArgumentException("No Dev with unid " + unid);
        for (DevAspectStateDelta delta : deltas) {
            if (delta instanceof BatteryStateDelta && dev instanceof Door)
                ((Door) dev).batteryState = ((BatteryStateDelta) delta).batteryState;
            else
                logger.warn(logPrefix + "changeDevAspectState: " + delta.getClass().getSimpleName() + " does not apply to Dev[" + unid + "]");
        }
    }

    public static BatteryState evtCodeToBatteryState(EvtCode evtCode) {
        if (evtCode == EvtCode.BATTERY_OK)
            return BatteryState.OK;
        if (evtCode == EvtCode.BATTERY_LOW)
            return BatteryState.LOW;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T first(Criteria c) {
        List<?> list = c.setMaxResults(1).list();
        return list.isEmpty() ? null : (T) list.get(0);
    }

    private static Criterion eqOrNull(String property, Object value) {
        return value == null ? Restrictions.isNull(property) : Restrictions.eq(property, value);
    }

    public static <T> T findByTag(Session session, Class<T> clazz, String tag) {
        return first(session.createCriteria(clazz).add(Restrictions.eq("tag", tag)));
    }

    public static <T> T findByTagAndAccount(Session session, Class<T> clazz, String tag, Integer accountUnid) {
        return first(session.createCriteria(clazz).add(Restrictions.eq("tag", tag)).add(Restrictions.eq("account.unid", accountUnid)));
    }

    public static Dev findDevByUuid(Session session, String uuid, DevType devType) {
        Criteria c = session.createCriteria(Dev.class).add(Restrictions.eq("uuid", uuid));
        if (devType != null)
            c.add(Restrictions.eq("devType", devType));
        return first(c);
    }

    public static <T> T findByExternalId(Session session, Class<T> clazz, String externalId) {
        return first(session.createCriteria(clazz).add(Restrictions.eq("externalId", externalId)));
    }

    public static Dev findDevByExternalId(Session session, String externalId) {
        return findByExternalId(session, Dev.class, externalId);
    }

    public static String getTimeZone(Dev dev, String defaultTimeZone) {
        Site site = dev.site;
        return site != null && site.timeZone != null ? site.timeZone : defaultTimeZone;
    }

    public static Evt findDuplicateEvt(Session session, Evt evt) {
        Criteria c = session.createCriteria(Evt.class)
                .add(eqOrNull("evtDevRef.unid", evt.evtDevRef == null ? null : evt.evtDevRef.unid))
                .add(eqOrNull("evtCode", evt.evtCode))
                .add(eqOrNull("hwTime", evt.hwTime))
                .add(eqOrNull("externalId", evt.externalId));
        if (evt.unid != null)
            c.add(Restrictions.ne("unid", evt.unid));
        return first(c);
    }

    public static List<SchedElement> getSortedElements(Sched sched) {
        List<SchedElement> result = new ArrayList<>(sched.elements);
        result.sort(Comparator.comparing((SchedElement e) -> e.start, Comparator.nullsFirst(Comparator.naturalOrder())));
        return result;
    }

    public static List<Hol> getSortedElements_IgnoreYear(HolCal holCal) {
        List<Hol> result = new ArrayList<>(holCal.hols);
        result.sort(Comparator.comparing((Hol h) -> h.date == null ? -1 : monthAndDay(h.date)));
        return result;
    }

    private static int monthAndDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    public static Set<Integer> toUnidSet(Collection<HolType> holTypes) {
        Set<Integer> result = new HashSet<>();
        if (holTypes != null)
            for (HolType h : holTypes)
                result.add(h.unid);
        return result;
    }

    public static String getPin(Cred cred) {
        return cred.cardPin == null ? null : cred.cardPin.pin;
    }

    public static Boolean getPinUnique(Cred cred) {
        return cred.cardPin == null ? null : cred.cardPin.pinUnique;
    }

    public static Set<PrivBinding> getPrivBindings(Cred cred) {
        return cred.privBindings;
    }

    public static Criteria addAccountCriteria(EvtAccountRef accountRef, Criteria criteria) {
        if (accountRef != null)
            criteria.add(eqOrNull("account.unid", accountRef.unid));
        return criteria;
    }

    public static boolean ignoreBasedOnConfig(EvtBuilder builder, Door door) {
        return false;
    }
}
