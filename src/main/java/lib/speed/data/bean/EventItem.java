package lib.speed.data.bean;

public class EventItem {
}
