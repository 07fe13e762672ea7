/*
 * Draws a speed gauge: a 240° arc from 150° (canvas angles, clockwise from the positive x axis)
 * that is open at the bottom, nine ticks with labels, a thumb dot on the arc, and the value with a
 * fixed Mbps unit in the middle. onMeasure derives every radius and rectangle from the width, and
 * onDraw reads them, so drawing needs a prior measure pass. Each onDraw reloads the scale from
 * TaskPlanner and picks the tick arrays that valueToAngle uses for a non-linear value-to-angle
 * mapping. While setCreditValueWithAnim's animators run, idle is false and onDraw uses the
 * animated angle.
 */
package com.ue.port.mainview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.sparklite.test.R;

import app.base.util.ScreenUtils;
import app.ftp.plan.TaskPlanner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 仪表盘
 */
public class TestView extends View {
    private int paddingValue; // 计算得出的内边距值
    private int backgroundStrokeWidth; // 弧线背景的宽度
    private int arcStrokeWidth; // 前景弧线的宽度
    private int outerRadius; // 外部圆半径
    /**
     * 150 + 240 ends at 390, that is 30°, so the gap is the 120° at the bottom and the top (270°)
     * is the middle of the sweep.
     */
    private int startAngle = 150; // 圆弧起始角度
    private int sweepAngle = 240; // 圆弧度数
    private float arcInset; // 仪表盘弧形内边距
    private float labelInset; // 仪表盘文本内边距
    private SimpleDateFormat timeFormat; // 时间格式
    private int minValue = 0; // 最小值
    private int maxValue = 1000; // 最大值
    /**
     * Eight intervals give nine ticks, matching the nine entries in each label and value array;
     * each tick step spans 240 / 8 = 30°.
     */
    private int tickCount = 8; // 刻度数量

    private String[] labels100; // 100M刻度
    private String[] labels300; // 300M刻度标签
    private String[] labels500; // 500M刻度标签
    private String[] labels1000; // 1000M刻度标签
    private String[] labels2000; // 2000M刻度标签
    /**
     * These pair index by index with the label arrays; the spacing is uneven, so each 30° step
     * covers a different range of values.
     */
    private float[] tickValues100; // 刻度值 100M
    private float[] tickValues300; // 刻度值 300M
    private float[] tickValues500; // 刻度值 500M
    private float[] tickValues1000; // 刻度值 1000M
    private float[] tickValues2000; // 刻度值 2000M

    private String[] tickLabels; // 当前使用的刻度标签数组
    private float[] tickValues; // 当前使用的刻度值数组
    /**
     * creditValue sets the arc and thumb angle and is animated up from 0; displayValue is the
     * printed number and is set straight to the target.
     */
    private float creditValue = 0; // 当前显示的刻度
    private float displayValue = creditValue; // 显示的数值
    private int backgroundColor;
    private int[] backgroundColors = null; // 状态颜色
    private int thumbSize; // 滑块大小

    /**
     * Written by the angle animator and read by onDraw only while idle is false.
     */
    private float animatedAngle; // 动画角度变量
    private int animDuration = 500; // 动画持续时间
    /**
     * The angle the previous animation aimed for; it starts at startAngle, so the first animation
     * sweeps from the start of the arc.
     */
    private float lastTargetAngle = 150.0f; // 上次目标角度

    private boolean idle = true; // 是否处于空闲状态
    /**
     * Stays true until setCreditValueWithAnim first runs; setCreditValue leaves it set, so the
     * centre shows "-" until then.
     */
    private boolean showPlaceholder = true; // 是否显示占位符

    // 绘图相关对象
    private Paint paint;
    private RectF arcRect; // 前景弧线矩形
    private RectF backgroundArcRect; // 背景弧线矩形
    private RectF labelRect; // 文本矩形
    private Path labelPath;
    private Rect textBounds; // 文本边界
    private float centerX, centerY; // 中心点坐标

    public TestView(Context context) {
        this(context, null);
    }

    public TestView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TestView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        // dpToPx uses the system display metrics, so these sizes are fixed once when the view is
        // built.
        thumbSize = dpToPx(12);
        arcStrokeWidth = dpToPx(1);
        backgroundStrokeWidth = dpToPx(8);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        arcRect = new RectF();
        backgroundArcRect = new RectF();
        labelRect = new RectF();
        labelPath = new Path();
        textBounds = new Rect();

        // 初始化默认标签
        tickLabels = new String[]{"0", "256K", "512K", "1M", "5M", "10M", "20M", "50M", "100+M"};

        // 初始化100M刻度标签和刻度值
        labels100 = new String[]{"0", "256K", "512K", "1M", "5M", "10M", "20M", "50M", "100+M"};

        // 初始化300M刻度标签和刻度值
        labels300 = new String[]{"0", "2M", "5M", "10M", "25M", "50M", "75M", "150M", "300+M"};

        // 初始化500M刻度标签和刻度值
        labels500 = new String[]{"0", "5M", "10M", "25M", "50M", "100M", "150M", "300M", "500+M"};

        // 初始化1000M刻度标签和刻度值
        labels1000 = new String[]{"0", "10M", "25M", "50M", "100M", "200M", "250M", "500M", "1000+M"};

        // 初始化2000M刻度标签和刻度值
        labels2000 = new String[]{"0", "100M", "200M", "500M", "800M", "1000M", "1200M", "1500M", "2000+M"};

        // 各标签对应的实际刻度值 100M
        tickValues100 = new float[]{0.0f, 0.256f, 0.512f, 1.0f, 5.0f, 10f, 20f, 50f, 100f};

        // 各标签对应的实际刻度值 300M
        tickValues300 = new float[]{0.0f, 2f, 5f, 10f, 25f, 50f, 75f, 150f, 300f};

        // 各标签对应的实际刻度值 500M
        tickValues500 = new float[]{0.0f, 5f, 10f, 25f, 50f, 100f, 150f, 300f, 500f};

        // 各标签对应的实际刻度值 1000M
        tickValues1000 = new float[]{0.0f, 10f, 25f, 50f, 100f, 200f, 250f, 500f, 1000f};

        // 各标签对应的实际刻度值 2000M
        tickValues2000 = new float[]{0.0f, 100f, 200f, 500f, 800f, 1000f, 1200f, 1500f, 2000f};

        // Only one background color is loaded; the animation later uses this single entry for both
        // of its keyframes.
        backgroundColors = new int[]{getResources().getColor(R.color.bgColor)};
        backgroundColor = backgroundColors[0];

        // Chooses the arrays once here so that tickValues is set even before the first draw.
        updateTickLabels();
    }

    /**
     * 根据当前量程更新刻度标签
     */
    private void updateTickLabels() {
        // Five scales have hand-made arrays; any other value falls to initTickLabels, which
        // allocates new evenly spaced arrays on every call, and this method runs in each onDraw.
        int scale = TaskPlanner.getInstance(getContext()).getMaxValue();
        Log.e("", "scaleValue: " + scale);

        switch (scale) {
            case 100:
                tickLabels = labels100;
                tickValues = tickValues100;
                break;

            case 300:
                tickLabels = labels300;
                tickValues = tickValues300;
                break;

            case 500:
                tickLabels = labels500;
                tickValues = tickValues500;
                break;

            case 1000:
                tickLabels = labels1000;
                tickValues = tickValues1000;
                break;

            case 2000:
                tickLabels = labels2000;
                tickValues = tickValues2000;
                break;

            default:
                initTickLabels(scale);
                break;
        }
    }

    /**
     * 将dp值转换为像素值
     *
     * @param dp 传入的dp值
     * @return 转换后的像素值
     */
    private int dpToPx(int dp) {
        // The cast truncates toward zero, so 1 dp at density 2.75 gives 2 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * 将sp值转换为像素值
     *
     * @param sp 传入的sp值
     * @return 转换后的像素值
     */
    private int spToPx(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                sp, Resources.getSystem().getDisplayMetrics());
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The scale is re-read every frame, so a changed maximum shows on the next draw without
        // any other call.
        updateTickLabels();

        // 设置背景
        canvas.drawColor(backgroundColor);

        // 绘制背景
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(R.color.dashboardLine));
        paint.setStrokeWidth(arcStrokeWidth);
        // A thin full-length track on arcRect, the same circle that the foreground arc and thumb
        // use.
        canvas.drawArc(arcRect, startAngle, sweepAngle, false, paint);

        paint.setAlpha(255);

        // 创建前景弧形渐变器
        float thumbX, thumbY;
        // Idle, the fill ends at the value's angle; while animating it ends at animatedAngle,
        // which is absolute, hence startAngle is subtracted to get the sweep. Both branches place
        // the thumb at radius outerRadius - thumbSize/2, which equals arcRect's radius up to
        // integer rounding, so the dot sits on the arc.
        if (idle) {
            paint.setShader(createArcGradient());
            canvas.drawArc(arcRect, startAngle, valueToAngle(creditValue), false, paint);
            float[] coordinate = polarToPoint(outerRadius - thumbSize / 2.0f, startAngle + valueToAngle(creditValue));
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(createThumbGradient(coordinate[0], coordinate[1]));
            thumbX = coordinate[0];
            thumbY = coordinate[1];
        } else {
            paint.setShader(createArcGradient());
            canvas.drawArc(arcRect, startAngle, animatedAngle - startAngle, false, paint);
            float[] coordinate = polarToPoint(outerRadius - thumbSize / 2.0f, animatedAngle);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(createThumbGradient(coordinate[0], coordinate[1]));
            thumbX = coordinate[0];
            thumbY = coordinate[1];
        }

        // 绘制滑块
        canvas.drawCircle(thumbX, thumbY, thumbSize / 2.0f, paint);

        // 重置着色器
        paint.setShader(null);
        // From here on the paint draws plain color again; without clearing the shader, the later
        // arcs, ticks and text would still use the thumb's gradient.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(R.color.dashboardColor));
        paint.setAlpha(255);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The background band is wider than the track and runs 15° past each end, from 135° to
        // 405°, on the smaller backgroundArcRect circle.
        paint.setStrokeWidth(backgroundStrokeWidth);

        // 绘制背景圆弧
        canvas.drawArc(backgroundArcRect, startAngle - 15, sweepAngle + 30, false, paint);

        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(dpToPx(1));
        paint.setColor(getResources().getColor(R.color.color_test_title));
        paint.setAlpha(255);

        // 刻度线起点坐标
        float startX = centerX;
        // The tick template is a vertical segment at the top of the circle (270°), starting 1 dp
        // inside the band's outer edge and as long as the band is wide.
        float startY = arcInset + dpToPx(1);
        float endX = centerX;
        float endY = startY + backgroundStrokeWidth;
        canvas.save();

        // The top tick is drawn unrotated; then four rotations of -30° and, after a restore, four
        // of +30° around the centre add ticks from 150° to 240° and from 300° to 390°, nine in
        // all. save and restore keep these rotations out of later drawing.
        canvas.drawLine(startX, startY, endX, endY, paint);
        // Integer division, exact here: 240 / 8 = 30.
        float deltaAngle = sweepAngle / tickCount;

        // 刻度线
        for (int i = 0; i < tickCount / 2; i++) {
            canvas.rotate(-deltaAngle, centerX, centerY);
            canvas.drawLine(startX, startY, endX, endY, paint);
        }

        canvas.restore();
        canvas.save();

        for (int i = 0; i < tickCount / 2; i++) {
            canvas.rotate(deltaAngle, centerX, centerY);
            canvas.drawLine(startX, startY, endX, endY, paint);
        }

        canvas.restore();

        // 绘制标签
        paint.setColor(getResources().getColor(R.color.color_test_title));
        paint.setTextSize(spToPx(10));
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        for (int i = 0; i < tickLabels.length; i++) {
            paint.getTextBounds(tickLabels[i], 0, tickLabels[i].length(), textBounds);
            // Converts half of the label's width into degrees of arc on the label circle, whose
            // radius centerX - labelInset - text height is labelRect's radius: (w/2)·180/(π·r). A
            // 40 px label on a 300 px radius gives about 3.8°.
            float offsetAngleDegrees = (float) (textBounds.width() * 180 / 2 / (Math.PI * (centerX - labelInset - textBounds.height())));
            labelPath.reset();
            // Starting the path that many degrees before the tick angle centres the text on its
            // tick; the 240° path only has to be longer than the text.
            labelPath.addArc(labelRect, startAngle + deltaAngle * i - offsetAngleDegrees,sweepAngle);
            canvas.drawTextOnPath(tickLabels[i], labelPath, 0, 0, paint);
        }

        // 中心文本
        paint.setColor(getResources().getColor(R.color.color_test_value));
        paint.setAlpha(255);
        paint.setTextSize(spToPx(30));
        paint.setTextAlign(Paint.Align.CENTER);

        // The value is printed with String.valueOf on a float, so 87 shows as 87.0.
        if (showPlaceholder)
            canvas.drawText("-", centerX, centerY + dpToPx(10), paint);
        else {
            canvas.drawText(String.valueOf(displayValue), centerX, centerY + dpToPx(10), paint);
        }
        paint.setColor(getResources().getColor(R.color.color_test_title));
        paint.setAlpha(255);
        paint.setTextSize(spToPx(14));
        // The unit goes 35 dp below the centre, under the value drawn 10 dp below it.
        canvas.drawText(getUnit(), centerX, centerY + dpToPx(35), paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // All four paddings are set to the largest of them, so the gauge stays centred with equal
        // margins.
        paddingValue = Math.max(Math.max(getPaddingLeft(), getPaddingTop()),
                Math.max(getPaddingRight(), getPaddingBottom()));
        setPadding(paddingValue, paddingValue, paddingValue, paddingValue);

        // 外圈圆弧的内边距
        arcInset = paddingValue + thumbSize / 2.0f + dpToPx(8);
        // 刻度文字所在圆弧的内边距
        labelInset = arcInset + backgroundStrokeWidth + dpToPx(1) + dpToPx(5);

        // The wanted width is 65% of the screen (702 px on a 1080 px screen); resolveSize keeps it
        // under an AT_MOST limit or replaces it with an EXACTLY size.
        int desiredWidth = (int) (ScreenUtils.getScreenWidth(getContext()) * 0.65);
        int width = View.resolveSize(desiredWidth, widthMeasureSpec);

        // 去掉内边距后的半径
        outerRadius = (width - paddingValue * 2) / 2;
        // The height is 30 dp less than the width because the arc is open at the bottom; centerY
        // below is still half the width, so the cut comes off the bottom only.
        setMeasuredDimension(width, width - dpToPx(30));

        // 将中心点设置为控件宽度的一半
        centerX = centerY = getMeasuredWidth() / 2.0f;

        // 前景弧线矩形
        arcRect.set(
                paddingValue + thumbSize / 2.0f,
                paddingValue + thumbSize / 2.0f,
                getMeasuredWidth() - paddingValue - thumbSize / 2.0f,
                getMeasuredWidth() - paddingValue - thumbSize / 2.0f
        );

        // 背景圆弧矩形
        backgroundArcRect.set(
                arcInset + backgroundStrokeWidth / 2.0f,
                arcInset + backgroundStrokeWidth / 2.0f,
                getMeasuredWidth() - arcInset - backgroundStrokeWidth / 2.0f,
                getMeasuredWidth() - arcInset - backgroundStrokeWidth / 2.0f
        );

        // The label circle is inset by a further glyph height of "0" at 10 sp, the size onDraw
        // uses for labels, so text that rises outward from its baseline on this circle stays
        // inside labelInset.
        paint.setTextSize(spToPx(10));
        paint.getTextBounds("0", 0, 1, textBounds);
        labelRect.set(
                labelInset + textBounds.height(),
                labelInset + textBounds.height(),
                getMeasuredWidth() - labelInset - textBounds.height(),
                getMeasuredWidth() - labelInset - textBounds.height()
        );
    }

    /**
     * 计算贴图应绘制的位置
     *
     * @param length 到中心点的距离
     * @param angle 给定角度
     * @return 计算出的坐标
     */
    private float[] polarToPoint(float length, float angle) {
        float[] coordinate = new float[2];
        // Every branch works out to (centerX + length·cos a, centerY + length·sin a) with y
        // pointing down. Angles above 270, up to the 390 at the arc's end, take the last branch:
        // 390 gives cos(-30°) and a y below the centre, the lower right.
        if (angle < 90) {
            coordinate[0] = (float) (centerX + length * Math.cos(Math.toRadians(angle)));
            coordinate[1] = (float) (centerY + length * Math.sin(Math.toRadians(angle)));
        } else if (angle == 90) {
            coordinate[0] = centerX;
            coordinate[1] = centerY + length;
        } else if (angle > 90 && angle < 180) {
            coordinate[0] = (float) (centerX - length * Math.cos((180 - angle) * Math.PI / 180));
            coordinate[1] = (float) (centerY + length * Math.sin((180 - angle) * Math.PI / 180));
        } else if (angle == 180) {
            coordinate[0] = centerX - length;
            coordinate[1] = centerY;
        } else if (angle > 180 && angle < 270) {
            coordinate[0] = (float) (centerX - length * Math.cos((angle - 180) * Math.PI / 180));
            coordinate[1] = (float) (centerY - length * Math.sin((angle - 180) * Math.PI / 180));
        } else if (angle == 270) {
            coordinate[0] = centerX;
            coordinate[1] = centerY - length;
        } else {
            coordinate[0] = (float) (centerX + length * Math.cos((360 - angle) * Math.PI / 180));
            coordinate[1] = (float) (centerY - length * Math.sin((360 - angle) * Math.PI / 180));
        }
        return coordinate;
    }

    /**
     * 创建滑块渐变
     *
     * @param x 贴图的坐标
     * @param y 贴图的坐标
     * @return 径向渐变器
     */
    private RadialGradient createThumbGradient(float x, float y) {
        // Solid gauge color out to 40% of the thumb radius, then fading to translucent white at
        // its edge.
        return new RadialGradient(
                x, y, thumbSize / 2.0f,
                new int[]{getResources().getColor(R.color.dashboardColor), Color.argb(80, 255, 255, 255)},
                new float[]{0.4f, 1.0f},
                Shader.TileMode.CLAMP
        );
    }

    /**
     * 获取单位字符串
     *
     * @return 单位字符串
     */
    private String getUnit() {
        return "Mbps";
    }

    /**
     * 创建扫描渐变
     */
    private SweepGradient createArcGradient() {
        // The sweep runs from transparent to white at alpha 200 and is full at the fraction of a
        // turn that the current value covers, for example 132° gives 0.367.
        SweepGradient gradient = new SweepGradient(
                centerX,
                centerY,
                new int[]{Color.argb(0, 255, 255, 255), Color.argb(200, 255, 255, 255)},
                new float[]{0.0f, valueToAngle(creditValue) / 360.0f}
        );
        // 旋转渐变
        Matrix matrix = new Matrix();
        // Rotating the gradient puts its 0° one degree before startAngle, so the fade begins where
        // the arc begins.
        matrix.setRotate(startAngle - 1, centerX, centerY);
        gradient.setLocalMatrix(matrix);
        return gradient;
    }

    /**
     * 根据给定值计算对应的角度
     *
     * @param value 给定数值
     * @return 对应的角度
     */
    private float valueToAngle(float value) {
        // The result is relative to startAngle, from 0 to 240. Within tick interval i-1 to i it is
        // linear: on the 100M scale 7 lies between 5 and 10 (ticks 4 and 5), giving 4·30 + 0.4·30
        // = 132°. Values below the first tick give 0.
        float anglePerTick = (float) sweepAngle / tickCount;

        if (value < tickValues[0]) return 0;

        // 找到值所在的区间
        for (int i = 1; i < tickValues.length; i++) {
            // Earlier iterations guarantee value >= tickValues[i-1], so a division only happens
            // when tickValues[i] is larger and the interval width is never zero for non-decreasing
            // ticks.
            if (value < tickValues[i]) {
                float valueRatio = (value - tickValues[i - 1]) / (tickValues[i] - tickValues[i - 1]);
                float ticksBefore = (i - 1);
                return  ticksBefore * anglePerTick + valueRatio * anglePerTick ;
            }
        }

        // Reached for values at or above the last tick, and for every non-negative value when all
        // ticks are 0 (scale 0).
        return tickCount * anglePerTick;
    }

    /**
     * 初始化刻度标签和刻度值
     *
     * @param scale 刻度大小
     */
    private void initTickLabels(int scale) {
        // 计算每个刻度的变化值
        float tickValueStep = (float) scale / (float) tickCount;

        // 创建新的标签数组和值数组
        tickLabels = new String[tickCount + 1];
        tickValues = new float[tickCount + 1];

        // 生成标签和值
        for (int i = 0; i < tickCount; i++) {
            // Labels are truncated to whole megabits while the values keep their fractions: scale
            // 250 gives a step of 31.25 and labels 0M, 31M, 62M, 93M, 125M, 156M, 187M, 218M, then
            // 250M+ at the value 250.
            tickLabels[i] = String.format("%dM", (int) (i * tickValueStep));
            tickValues[i] = i * tickValueStep;
        }

        // 最后一个刻度为 "scale+"
        tickLabels[tickCount] = String.format("%dM+", scale);
        tickValues[tickCount] = scale;

    }

    /**
     * 获取格式化时间字符串
     *
     * @return 格式化后的时间字符串
     */
    private String getFormatTimeStr() {
        if (timeFormat == null) {
            timeFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);
        }
        return "评估时间:" + timeFormat.format(new Date());
    }

    /**
     * 获取当前评估值
     *
     * @return 评估值
     */
    public float getCreditValue() {
        return creditValue;
    }

    /**
     * 设置评估值
     *
     * @param targetValue 目标值
     */
    public void setCreditValue(int targetValue) {
        // Accepts only a changed value within minValue..maxValue (0 to 1000) whatever the scale,
        // sets both values at once with no animation, and uses postInvalidate so the call can come
        // from any thread.
        if (displayValue != targetValue && targetValue >= minValue && targetValue <= maxValue) {
            displayValue = targetValue;
            creditValue = targetValue;
            postInvalidate();
        }
    }

    /**
     * 带动画的评估值设置方法
     *
     * @param targetValue 目标值
     */
    public void setCreditValueWithAnim(float targetValue) {
        // Calls made while an animation runs are dropped, not queued.
        if (targetValue < minValue || targetValue > maxValue || !idle) {
            return;
        }

        showPlaceholder = false;
        displayValue = targetValue;

        // 值动画
        ValueAnimator creditAnimator = ValueAnimator.ofFloat(0.0f, displayValue);
        // The printed number and the arc fill count up from 0 on every call, while the angle
        // animator below starts from where the previous target was.
        creditAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                creditValue = (float) (animation.getAnimatedValue());
                postInvalidate();
            }
        });

        // 前景弧形动画
        float angle = valueToAngle(displayValue);
        ValueAnimator angleAnimator = ValueAnimator.ofFloat(lastTargetAngle, startAngle + angle);
        // No invalidate here; the redraw that the value listener posts, in the same set with the
        // same duration, picks up the new angle.
        angleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animatedAngle = (float) (animation.getAnimatedValue());
            }
        });
        // Saved before the set starts, so the next call starts from this target even if this
        // animation is cancelled.
        lastTargetAngle = startAngle + angle;

        // 背景颜色渐变
        int[] backgrounds = new int[]{
                backgroundColors[0],
                backgroundColors[0]
        };

        // 背景颜色动画
        ObjectAnimator backgroundAnimator = ObjectAnimator.ofInt(TestView.this, "mBackgroundColor", backgrounds);

        // All three animators share the 500 ms duration and start together.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(animDuration).playTogether(creditAnimator, angleAnimator, backgroundAnimator);
        // idle is false from start until end or cancel; onDraw and the guard at the top of this
        // method read it.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                idle = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                idle = true;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                idle = false;
            }
        });
        animatorSet.start();
    }
}
