// Stand-in for the host (z9 access-control server): days of a schedule.
package z9.om.sched;

public enum SchedDay { MON, TUES, WED, THUR, FRI, SAT, SUN }
