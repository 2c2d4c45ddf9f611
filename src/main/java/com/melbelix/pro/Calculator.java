package com.melbelix.pro;

import java.io.Serializable;
import java.util.ArrayList;

public class Calculator {

    /**
     * Result of one calculate() call. Index fields hold -1 when not found. Times are seconds of
     * the day, and the late-time fields are positive when behind schedule.
     */
    public static
    class Status implements Serializable {
        public int startIndex;                 // номер нашего ТС в массиве
        public int finishIndex;
        public String startCaption;
        public String finishCaption;
        public double startDistance;
        public double finishDistance;
        public int startTime;
        public int finishTime;
        public int hms_TCidealTime;      // идеальное время
        public int hms_TClateTime;
        public int TCstatus;
        public boolean onDS;
        public double setSpeed;                // скорость ДС для расчета опережения/запаздывания
        public int hms_DSlateTime;       // опережение/запаздывание на ДС
        public int DSstatus;
        public int percentage;
        public double currentDelta;            // пройденное расстояние по текущему ТК (отображать как обратный отсчет)
        public double reverseCounter;          // обратный отчет (отрицательный) до конца текущей дистанции
        public double v_avg;                   // средняя скорость между ТС
        public int currentPosition;            // номер текущей позиции в маршрутной книге
        public int marginMinutes;              // допустимый интервал +/- в минутах
        public double v_due;            // скорость, необходимая для прибытия к следующему ТС вовремя
    }

    public final static double POS_EPS = 0.05;   // пока стоит такая точность в координатах
    public final static double SPEED_EPS = 0.01; // точность в скорости

    public static final int STATUS_FAST = 0;
    public static final int STATUS_GOOD = 1;
    public static final int STATUS_LATE = 2;
    public static final int STATUS_MARGIN = 3;
    public static final int STATUS_NEUTRAL = 4;

    /**
     * When 1, getMargin lowers the margin by one for a section time under one minute.
     */
    public static volatile int graceperiod = 1;
    /**
     * Mode for round(): 1 floor, 2 ceil, 3 nearest. Any other value leaves the number unchanged.
     */
    public static volatile int rounding = 0;


    // допустимый интервал в минутах в зависимости от времени на участке

    public static int getMargin(int delta) {
        // Integer division truncates toward zero, so 0 minutes gives 1, 1..10 gives 1, 11..20
        // gives 2 and 25 gives 3.
        int margin = (delta - 1) / 10 + 1;
        // при graceperiod для нулевого времени на участке интервал уменьшается
        if (graceperiod == 1 && delta < 1)
            margin--;
        return margin;
    }

    public static double round(double v_dist) {
        switch (rounding) {
            case 1:
                v_dist = Math.floor(v_dist);
                break;

            case 2:
                v_dist = Math.ceil(v_dist);
                break;

            case 3:
                v_dist = Math.round(v_dist);
                break;
        }

        return v_dist;
    }

    /*
    предварительный расчет (когда изменяется маршрутная книга)
     */

    public static void preCalculate(ArrayList<Position> roadBook) {
        // Rebuilds calculatedDistance, calculatedDistanceDelta and hms_perfectTime on every
        // position, so it must run again after any road book edit. An ideal time of -1 means
        // unknown. Because the accumulation needs a positive value, it stays -1 until the next
        // start position resets it.
        double lastIdist = 0;
        double lastDist = 0;
        boolean lastDistAdd = true;     // расстояние до следующей позиции определено
        boolean lastIdistAdd = true;    // расстояние до текущей позиции определено
        double hms_idealDSTime = 0;     // идеальное время на ДС
        double setSpeed = 0;


        for (int i = 0; i < roadBook.size(); i++) {
            Position p = roadBook.get(i);
            p.calculatedDistance = null;
            p.calculatedDistanceDelta = null;

            // считаем идеальное время на ДС

            if (lastDistAdd && hms_idealDSTime > 0) {
                if (setSpeed < SPEED_EPS)
                    hms_idealDSTime = -1;    // скорость не задана
                else
                    hms_idealDSTime += lastIdist * 3600.0f / setSpeed;
            } else {
                // A leg of unknown length makes all later ideal times unknown until a start.
                hms_idealDSTime = -1;
            }


            // если задана пауза
            if (null != p.pause && hms_idealDSTime > 0)
                hms_idealDSTime += p.pause;

            // сохраняем в позиции

            p.hms_perfectTime = (int) Math.floor(hms_idealDSTime);

            // новые данные х.к.
            if (null != p.vDS && null != p.percent) {
                // Leg speed is the nominal speed scaled by percent: 60 at 90 gives 54.
                setSpeed = p.vDS * p.percent / 100.0;
                hms_idealDSTime = round(hms_idealDSTime);
            }

            // для финиша - ничего не пишем дальше
            if (p.isFinish) {
                setSpeed = 0;
                hms_idealDSTime = -1;
            }

            // для старт - заранее установим время и скорость
            if (p.isStart) {
                if (null != p.vDS && null != p.percent)
                    setSpeed = p.vDS * p.percent / 100.0;
                // Legs after the start count from its pass time. The start's own stored perfect
                // time still comes from the chain before it.
                hms_idealDSTime = p.hms_passTime;
            }

            // Cumulative distance is derived only while every earlier leg is known. One unknown
            // leg breaks the chain until a position with an explicit distance.
            if (lastDistAdd && lastIdistAdd) {
                lastDist += lastIdist;
                lastIdistAdd = true;

                p.calculatedDistance = lastDist;
            } else
                lastIdistAdd = false;

            // An explicit distance re-anchors the chain and overrides the derived value for the
            // following legs.
            if (null != p.distance) {
                lastDist = p.distance;
                lastIdistAdd = true;
            }

            // считаем сколько надо проехать до очередного ТК

            if (i + 1 < roadBook.size()) {
                // A derived leg length needs an explicit distance on the next position.
                Position n = roadBook.get(i + 1);
                if (null != n.distance && lastIdistAdd)
                    p.calculatedDistanceDelta = (n.distance - lastDist);
            }

            // An explicit distanceDelta wins over the derived one.
            if (null != p.distanceDelta) {
                lastIdist = p.distanceDelta;
                lastDistAdd = true;
            } else if (null != p.calculatedDistanceDelta) {
                lastIdist = p.calculatedDistanceDelta;
                lastDistAdd = true;
            } else
                lastDistAdd = false;

            // заодно нормализуем время

            if (p.hms_passTime >= 0)
                p.hms_passTime = timeNormalise(p.hms_passTime);
            if (p.hms_perfectTime >= 0)
                p.hms_perfectTime = timeNormalise(p.hms_perfectTime);
        }
    }

    /**
     * Reads the road book without changing it. Positions are taken in order of growing distance,
     * c_dist uses the same units, and c_time is in seconds of the day.
     */
    public static Status calculate(ArrayList<Position> roadBook, double c_dist, int c_time) {
        int prevTCidx = -1;
        boolean bSVFinish = false; // ставится, когда определено расстояние до конечного ТС
        boolean bSVStart = false; // ставится, когда определено расстояние до начального ТС

        Status r = new Status();

        // стартовые опции

        r.startIndex = -1;
        r.finishIndex = -1;
        r.currentPosition = -1;
        r.startTime = -1;
        r.finishTime = -1;
        r.onDS = false;
        r.percentage = -1;
        r.currentDelta = 0;
        r.reverseCounter = 0;
        r.setSpeed = 0;

        double hms_idealDSTime = 0; // время на дистанции

        // Stops at the first checkpoint ahead of c_dist once a start checkpoint is known.
        // currentPosition ends as the last passed position.
        for (int i = 0; i < roadBook.size(); i++) {
            Position p = roadBook.get(i);
            Double Idist = null;

            // проверяем поле дистанции, если нет - используем посчитанное

            if (null != p.distance) {
                Idist = p.distance;
            } else if (null != p.calculatedDistance)
                Idist = p.calculatedDistance;


            // определим точку, на которой находимся
            // проверяем, не прошли ли мы пересечения

            if (null != Idist && Idist <= c_dist) {
                // если то же самое или меньше - это наша точка
                // найдем расстояние от начала текущей дистанции

                Double idist = null;

                r.currentPosition = i;
                r.currentDelta = c_dist - Idist;

                if (null != p.distanceDelta) {
                    idist = p.distanceDelta;
                } else if (null != p.calculatedDistanceDelta) {
                    idist = p.calculatedDistanceDelta;
                }

                // берем расстояние от текущей позиции до следующей

                if (null != idist) {
                    // cчитаем % от пройденного расстояния

                    r.percentage = (int) Math.floor(r.currentDelta * 100.0f / idist);

                    // обратный отсчет (отрицательный) до следующей позиции

                    r.reverseCounter = r.currentDelta - idist;
                } else {
                    r.percentage = -1;
                    r.reverseCounter = 0;
                }
            }

            // Checked before isStart, so a position that is both finish and start keeps the stage
            // active.
            if (p.isFinish) {
                if (null != Idist && Idist <= c_dist) {
                    r.onDS = false;
                }
            }

            // если начали ДС
            if (p.isStart) {
                if (null != Idist && Idist <= c_dist) {
                    r.onDS = true;
                    r.setSpeed = 0;
                    // The stage clock restarts from the start's pass time. A negative value means
                    // no time was given.
                    hms_idealDSTime = p.hms_passTime;

                    // расчетное время по строке
                    // если оно не задано - то не отображаем опоздание, т.к. не можем знать таких времен

                    if (hms_idealDSTime < 0) {
                        r.onDS = false;
                    }
                }
            }

            // если уже внутри ДС и обрабатываемая точка в пути - выше
            if (r.onDS && null != Idist && Idist <= c_dist) {
                Double idist = null;
                // Distance into this leg, capped at the leg length so fully passed legs count
                // whole.
                double dist = c_dist - Idist;

                // проверяем поле дистанции, если нет - используем посчитанное

                if (null != p.distanceDelta) {
                    idist = p.distanceDelta;
                } else if (null != p.calculatedDistanceDelta) {
                    idist = p.calculatedDistanceDelta;
                }

                // ограничиваем пройденный путь дистанцией (обе дистанции - направленные)

                if (null != idist) {
                    if (idist < dist)
                        dist = idist;
                }

                // смотрим, не вышли ли мы снова на новые значения скорости

                if (null != p.vDS && null != p.percent) {
                    // The speed change is applied before this leg's time is added, so the leg runs
                    // at the new speed, as in preCalculate.
                    r.setSpeed = p.vDS * p.percent / 100.0;
                    hms_idealDSTime = round(hms_idealDSTime);
                }

                // смотрим, не заданы ли ожидание (паузы) (и добавляем к уже накопленному времени)

                if (null != p.pause) {
                    hms_idealDSTime += p.pause;
                }

                // добавляем пройденное время (в секундах) ко времени начала ДС
                if (r.setSpeed < SPEED_EPS) {
                    // Without a speed no ideal time can be derived, so stage tracking ends here.
                    r.onDS = false;
                } else {
                    // Example: 0.5 km at 60 km/h adds 30 s.
                    hms_idealDSTime += dist * 3600.0f / r.setSpeed;

                }
            }

            // определяем ТС начала и конца текущего участка

            if (p.isTC && null != Idist && Idist <= c_dist) {
                // Keeps the previous checkpoint for the fallback when no checkpoint lies ahead.
                prevTCidx = r.startIndex;
                r.startIndex = i;
            }

            if (p.isTC && null != Idist && Idist > c_dist) {
                if (-1 != r.startIndex) { // нашли стартовый
                    r.finishIndex = i;
                    break;
                } else {
                    // No checkpoint passed yet: the first one ahead becomes the start and the next
                    // one ahead the finish.
                    r.startIndex = i;
                }
            }
        }

        // если конечный ТС не найден, то последний пройденный ТС считаем конечным

        if (r.finishIndex < 0) {
            // With only one checkpoint passed, start becomes -1 and no section is reported.
            r.finishIndex = r.startIndex;
            r.startIndex = prevTCidx;
        }

        // пока что считаем ТС только если определены (существуют) начальная и конечная позиции

        if (r.startIndex >= 0 && r.finishIndex >= 0) {

            // заполняем дополнительную информацию
            Position startTC = roadBook.get(r.startIndex);
            Position finishTC = roadBook.get(r.finishIndex);

            r.startCaption = startTC.name;
            r.finishCaption = finishTC.name;

            // проверяем поле дистанции, если нет - используем посчитанное

            if (null != startTC.distance) {
                r.startDistance = startTC.distance;
                bSVStart = true;
            } else if (null != startTC.calculatedDistance) {
                r.startDistance = startTC.calculatedDistance;
                bSVStart = true;
            }

            // проверяем поле дистанции, если нет - используем посчитанное

            if (null != finishTC.distance) {
                r.finishDistance = finishTC.distance;
                bSVFinish = true;
            } else if (null != finishTC.calculatedDistance) {
                r.finishDistance = finishTC.calculatedDistance;
                bSVFinish = true;
            }

            // Section times are compared in whole minutes.
            if (startTC.hms_passTime >= 0)
	        	r.startTime = stripSeconds(startTC.hms_passTime);

            if (finishTC.hms_passTime >= 0)
                r.finishTime = stripSeconds(finishTC.hms_passTime);

            // Equal times are excluded because td_ts would be zero in the speed division.
            if (bSVStart && bSVFinish &&
                    r.startTime >= 0 && r.finishTime >= 0 && r.finishTime != r.startTime) {

                // Wraps over midnight: 23:50 to 00:10 gives 1200 s.
                int td_ts = timeDiff(r.startTime, r.finishTime);

                // km/h: 10 km in 1200 s gives 30.
                r.v_avg = 3600.0f * (r.finishDistance - r.startDistance) / td_ts;

                // вычисление идеального времени

                double inST = 0;

                // если между ТС

                if (c_dist >= r.startDistance && c_dist < r.finishDistance) {

                    // текущее время через среднюю скорость

                    inST = (c_dist - r.startDistance) / r.v_avg;

                    // inST is in hours because v_avg is per hour.
                    r.hms_TCidealTime = r.startTime + (int) (3600.0f * inST);
                } else if (c_dist < r.startDistance) {

                    // до старта

                    r.hms_TCidealTime = r.startTime;
                } else {

                    // не учитываются кпв после финиша

                    r.hms_TCidealTime = r.finishTime;
                }

                r.hms_TCidealTime = timeNormalise(r.hms_TCidealTime);
                // Positive when c_time is after the ideal time, within plus or minus 12 h.
                r.hms_TClateTime = timeSignedDiff(r.hms_TCidealTime, c_time);

                if (c_dist >= r.startDistance) {
                    // считаем только если мы на кпв

                    /*
                     * теперь необходимая скорость:
                     */

                    // время до финиша

                    int nTSeconds = timeDiff(c_time, r.finishTime);
                    // защита от переходов
                    if (nTSeconds < 12 * 3600) {
                        r.v_due = 3600.0f * (r.finishDistance - c_dist) / nTSeconds;
                    } else {
                        r.v_due = 0;
                    }

                    int nStMinutes = timeToMinutes(r.startTime);  // время начала в минутах
                    int nCurMinutes = timeToMinutes(c_time);   // текущее время в минутах

                    // Minutes from the section start to the ideal time, seconds dropped.
                    int nTCminutes = timeDiff(r.startTime, r.hms_TCidealTime);    // вычтем разницу
                    nTCminutes = timeToMinutes(nTCminutes);

                    // теперь предельное значение

                    r.marginMinutes = getMargin(nTCminutes);

                    // правильное время

                    int nIdeal = minutesNormalise(nStMinutes + nTCminutes);

                    // With a 2 min margin: -3 gives FAST, -1 gives MARGIN, 0 gives GOOD, +1 gives
                    // LATE. Any lateness is LATE; only being early has a margin.
                    int nDscrp = minutesSignedDiff(nIdeal, nCurMinutes);

                    if (nDscrp < -r.marginMinutes) {
                        r.TCstatus = STATUS_FAST;
                    } else if (nDscrp < 0 && nDscrp >= -r.marginMinutes) {
                        r.TCstatus = STATUS_MARGIN;
                    } else if (nDscrp == 0) {
                        r.TCstatus = STATUS_GOOD;
                    } else if (nDscrp > 0) {
                        r.TCstatus = STATUS_LATE;
                    }

                } else {
                    // если еще не доехали до кпв

                    int nStTime = timeSignedDiff(r.startTime, c_time);
                    // Before the section, the status depends only on whether its start time has
                    // passed.
                    if (nStTime < 0) {
                        r.TCstatus = STATUS_NEUTRAL; // еще не стартовали на КПВ
                        // отображаем расчетную скорость для достижения КПВ
                        int t_ts = timeDiff(c_time, r.startTime); // время до старта
                        r.v_due = 3600.0f * (r.startDistance - c_dist) / t_ts;
                    } else {
                        r.TCstatus = STATUS_LATE; // уже опоздали к старту
                        r.v_due = 0; // если опоздали на кпв, то v_due не имеет смысла
                    }
                    r.marginMinutes = 0;
                }
            } else {
                r.v_avg = 0;
                r.v_due = 0;
                r.hms_TClateTime = 0;
                r.hms_TCidealTime = 0;
                r.marginMinutes = 0;
                r.TCstatus = STATUS_NEUTRAL;
            }
        } else {
            r.startIndex = -1;
            r.finishIndex = -1;
            r.startCaption = null;
            r.finishCaption = null;
            r.hms_TClateTime = 0;
            r.hms_TCidealTime = 0;
            r.marginMinutes = 0;
            r.TCstatus = STATUS_NEUTRAL;
        }

        if (r.onDS) {
            // The stage status is graded to the second, with no margin.
            hms_idealDSTime = (int) Math.floor(hms_idealDSTime);
            hms_idealDSTime = timeNormalise((int) hms_idealDSTime);
            r.hms_DSlateTime = timeSignedDiff((int) hms_idealDSTime, c_time);
            if (r.hms_DSlateTime < 0) {
                r.DSstatus = STATUS_FAST;
            } else if (r.hms_DSlateTime == 0) {
                r.DSstatus = STATUS_GOOD;
            } else if (r.hms_DSlateTime > 0) {
                r.DSstatus = STATUS_LATE;
            }
        }

        return r;
    }


    /**
     * Forward difference within one day, so it is never negative. For example, 23:00 to 01:00
     * gives 7200.
     */
    public static int timeDiff(int hms_time_start, int hms_time_finish) {
        int nTDiff = hms_time_finish - hms_time_start;
        while (nTDiff < 0)
        
        // приводим разницу к неотрицательному значению (добавляя по 24 часа)
    	
        	nTDiff += 24 * 3600;
        
        return nTDiff;
    }

    /**
     * Same as timeDiff, but in minutes of a day.
     */
    public static int minutesDiff(int hms_time_start, int hms_time_finish) {
        int nTDiff = hms_time_finish - hms_time_start;
        while (nTDiff < 0)

            // приводим разницу к неотрицательному значению (добавляя по 24 часа)

            nTDiff += 24 * 60;

        return nTDiff;
    }

    /*
     * нормализация разницы в диапазон [-12; 12) часов
     */


    public static int timeSignedDiff(int t_bg, int t_ct) {

        // посмотрим, насколько в положительную сторону надо увеличить
    	
    	int tdiff = t_ct - t_bg;
    	
    	// The loops handle inputs several days apart.
    	while (tdiff < -12 * 3600) {
        	tdiff += 24 * 3600;
    	}

        // посмотрим, насколько в отрицательную сторону надо уменьшить

        while (tdiff >= 12 * 3600) {
            tdiff -= 24 * 3600;
        }

        return tdiff;
    }

    public static int minutesSignedDiff(int t_bg, int t_ct) {

        // посмотрим, насколько в положительную сторону надо увеличить

        int tdiff = t_ct - t_bg;

        while (tdiff < -12 * 60) {
            tdiff += 24 * 60;
        }

        // посмотрим, насколько в отрицательную сторону надо уменьшить

        while (tdiff >= 12 * 60) {
            tdiff -= 24 * 60;
        }

        return tdiff;
    }
    
   /**
    * Drops whole days. Java % keeps the sign, so a negative input stays negative.
    */
   public static int timeNormalise(int t_ct) {
	    
	   t_ct %= (3600 * 24);
	// нормализуем время (отбрасываем дни)
      
       return t_ct;
    }

    public static int minutesNormalise(int t_ct) {

        t_ct %= (60 * 24);
        // нормализуем время (отбрасываем дни)

        return t_ct;
    }

    /**
     * Преобразует время переданное в секундах в минуты. Секунды отбрасываются, остаток минут остается.
     */
    private static int timeToMinutes(int inTime) {
        // Truncates, so 3725 s gives 62 min.
        inTime /= 60;  // время в минутах
        return inTime;
    }

    /**
     * Убирает из времени секунды.
     */
    private static int stripSeconds(int inTime) {
        // Example: 3725 becomes 3720.
        int m = inTime % 60; // остаток секунд
        return inTime - m;
    }
}
