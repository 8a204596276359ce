package callara.client.android.library.statistics;

/** An event handed to StatisticsController.onStatisticsEvent. */
public abstract class BaseStatistics {
}
