/*
 * Shows a floating overlay window above other apps, built from an orb, a translucent text box, a
 * hidden confirmation row and a bottom bar. `mostrar` builds the view tree and creates the
 * `AsistenteCore` with this object as its `Host`. It then adds the window and starts the core only
 * after the first draw. From then on the core drives the UI through the `Host` callbacks
 * (`estado`, `respuesta`, `borrador`, `nivel`, `cerrar`). `minimizar` and `restaurar` switch
 * between a centered full layout and a small draggable icon, pausing and resuming the core. The
 * flags `puesta` and `mini` guard each of these operations.
 */
package com.drabevik.monitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/** Esfera flotante de Lestard sobre otras apps. Encima de AsistenteCore aporta
 *  la interfaz Android: orbe, minimizar/cerrar (modo mini arrastrable) y barra inferior. */
public class Burbuja implements AsistenteCore.Host {

    private final Context contexto;
    private final WindowManager gestor;
    /**
     * Live window parameters shared by the drag handler, `minimizar` and `restaurar`; they are
     * changed in place and reapplied with `updateViewLayout`.
     */
    private WindowManager.LayoutParams params;
    private LinearLayout raiz, caja, filaBot, filaConf;
    private OrbView orb;
    private TextView estado, dicho, respuesta;
    private ScrollView scroll;
    private AsistenteCore core;
    private final Runnable alCerrar;
    /**
     * `puesta` is true only while the window is attached, `mini` while collapsed to the icon, and
     * `confirmando` while a non-null draft is pending.
     */
    private boolean puesta = false, mini = false, confirmando = false;
    /**
     * Last mode passed to `estado`; `respuesta` reads it to decide whether text is shown.
     */
    private int estadoActual;
    /**
     * Full-size orb side in pixels, kept so `restaurar` can undo the 64dp icon size.
     */
    private int ladoGrande;

    public Burbuja(Context contexto, Runnable alCerrar) {
        this.contexto = contexto;
        this.alCerrar = alCerrar;
        gestor = (WindowManager) contexto.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Rounds dp to the nearest pixel; at density 2.75, 6dp gives 16.5 + 0.5, which truncates to
     * 17.
     */
    int dp(int v) { return (int) (v * contexto.getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Returns false, after running `alCerrar`, when the window cannot be added, and the core is
     * then never started; otherwise it returns true.
     */
    @SuppressLint("ClickableViewAccessibility")
    public boolean mostrar() {
        // ---- layout de la burbuja ----
        raiz = new LinearLayout(contexto);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setGravity(Gravity.CENTER_HORIZONTAL);
        raiz.setPadding(dp(8), dp(8), dp(8), dp(8));

        int altoDisp = contexto.getResources().getDisplayMetrics().heightPixels;
        // The orb is the smaller of 170dp and 22% of screen height; at density 3 on a 2000px
        // screen that is min(510, 440) = 440px.
        ladoGrande = Math.min(dp(170), (int) (altoDisp * 0.22f));
        orb = new OrbView(contexto);
        raiz.addView(orb, new LinearLayout.LayoutParams(ladoGrande, ladoGrande));

        estado = new TextView(contexto);
        estado.setTextColor(0xFFC4B5FD);
        estado.setTextSize(12);
        estado.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        estado.setLetterSpacing(0.15f);
        estado.setGravity(Gravity.CENTER);
        estado.setShadowLayer(8, 0, 0, 0xFF000000);

        dicho = new TextView(contexto);
        dicho.setTextColor(0xFFDDD6FE);
        dicho.setTextSize(14);
        dicho.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        dicho.setMaxLines(2);
        dicho.setGravity(Gravity.CENTER);
        dicho.setShadowLayer(8, 0, 0, 0xFF000000);

        respuesta = new TextView(contexto);
        respuesta.setTextColor(0xFFFFFFFF);
        respuesta.setTextSize(16);
        respuesta.setGravity(Gravity.CENTER);
        respuesta.setShadowLayer(10, 0, 0, 0xFF000000);
        respuesta.setPadding(dp(10), dp(4), dp(10), dp(4));

        // fila de confirmación (enviar correo)
        filaConf = new LinearLayout(contexto);
        filaConf.setOrientation(LinearLayout.HORIZONTAL);
        filaConf.setGravity(Gravity.CENTER);
        // Stays hidden until `borrador` receives a non-null draft.
        filaConf.setVisibility(View.GONE);
        filaConf.setPadding(0, dp(6), 0, 0);
        Button enviar = new Button(contexto);
        enviar.setMinHeight(dp(48));
        enviar.setText("Enviar");
        enviar.setAllCaps(false);
        // `core` is assigned later in this method but before the window is added, so these
        // listeners only fire once it exists.
        enviar.setOnClickListener(v -> core.enviarPend());
        Button cancel = new Button(contexto);
        cancel.setMinHeight(dp(48));
        cancel.setText("Cancelar");
        cancel.setAllCaps(false);
        cancel.setOnClickListener(v -> core.cancelarPend());
        filaConf.addView(enviar);
        filaConf.addView(cancel);

        // botón cerrar + scroll limitado
        TextView cerrarTxt = new TextView(contexto);
        cerrarTxt.setText("✕  Cerrar");
        cerrarTxt.setTextColor(0xCCDDD6FE);
        cerrarTxt.setTextSize(12);
        cerrarTxt.setPadding(dp(14), dp(10), dp(14), dp(6));
        cerrarTxt.setShadowLayer(8, 0, 0, 0xFF000000);
        // Closing goes through the core rather than straight to this class's `cerrar`.
        cerrarTxt.setOnClickListener(v -> core.cerrar());

        scroll = new ScrollView(contexto) {
            @Override
            protected void onMeasure(int ancho, int alto) {
                // Caps the scroll height at 26% of the screen with AT_MOST so long replies scroll
                // instead of growing the window; a 2000px screen allows at most 520px.
                int maxPx = (int) (contexto.getResources().getDisplayMetrics().heightPixels * 0.26f);
                super.onMeasure(ancho, MeasureSpec.makeMeasureSpec(maxPx, MeasureSpec.AT_MOST));
            }
        };
        scroll.setVerticalScrollBarEnabled(true);
        scroll.addView(respuesta);

        caja = new LinearLayout(contexto);
        caja.setOrientation(LinearLayout.VERTICAL);
        caja.setGravity(Gravity.CENTER_HORIZONTAL);
        caja.setPadding(dp(12), dp(8), dp(12), dp(8));
        // `actualizaCaja` shows it only when not mini and at least one of its three texts is
        // non-empty.
        caja.setVisibility(View.GONE);
        GradientDrawable cajaFondo = new GradientDrawable();
        cajaFondo.setColor(0xB30B0C14);
        cajaFondo.setCornerRadius(dp(18));
        caja.setBackground(cajaFondo);
        caja.addView(estado);
        caja.addView(dicho);
        caja.addView(scroll);

        // barra inferior (botones a lo ancho)
        cerrarTxt.setContentDescription("Cerrar Lestard");
        cerrarTxt.setMinHeight(dp(48));
        cerrarTxt.setMinWidth(dp(96));
        cerrarTxt.setGravity(Gravity.CENTER);
        TextView minTxt = new TextView(contexto);
        minTxt.setText("−  Minimizar");
        minTxt.setTextColor(0xCCDDD6FE);
        minTxt.setTextSize(12);
        minTxt.setPadding(dp(14), dp(10), dp(14), dp(6));
        minTxt.setShadowLayer(8, 0, 0, 0xFF000000);
        minTxt.setOnClickListener(v -> minimizar());
        minTxt.setContentDescription("Minimizar Lestard: queda un icono flotante");
        minTxt.setMinHeight(dp(48));
        minTxt.setMinWidth(dp(96));
        minTxt.setGravity(Gravity.CENTER);
        // `barra` puts both buttons in equal-weight slots with a divider and reapplies its own
        // colour, size, padding and minimum sizes to them.
        filaBot = ControlesLestard.barra(contexto, minTxt, cerrarTxt);

        raiz.addView(caja);
        raiz.addView(filaConf);
        raiz.addView(filaBot);

        // ---- ventana flotante ----
        int tipo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;
        // Width is the screen width minus 16dp, capped at 340dp; at density 3 on 1080px, 1032 vs
        // 1020 gives 1020. Not focusable and not touch-modal, so keys and outside touches reach
        // the app below.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
            Math.min(contexto.getResources().getDisplayMetrics().widthPixels - dp(16), dp(340)),
            WindowManager.LayoutParams.WRAP_CONTENT,
            tipo,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            PixelFormat.TRANSLUCENT);
        // With CENTER gravity, x and y are offsets from the screen centre, so y = 0 starts the
        // window in the middle.
        lp.gravity = Gravity.CENTER;
        params = lp;
        lp.y = 0;

        // arrastre/toque: en grande escuchar; en mini tocar abre y arrastrar mueve
        final float[] drag = new float[5]; // rawX, rawY, movido, startX, startY
        final long[] pulsado = new long[1]; // instante del toque inicial
        orb.setOnTouchListener((v, ev) -> {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning true on DOWN is needed to receive the MOVE and UP events that
                    // follow.
                    drag[0] = ev.getRawX(); drag[1] = ev.getRawY(); drag[2] = 0;
                    drag[3] = params.x; drag[4] = params.y;
                    pulsado[0] = System.currentTimeMillis();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getRawX() - drag[0], dy = ev.getRawY() - drag[1];
                    // In full mode only vertical motion over 6dp counts as a drag; in mini mode
                    // either axis does. Once set, the flag stays set for the whole gesture.
                    if (Math.abs(dy) > dp(6) || (mini && Math.abs(dx) > dp(6))) drag[2] = 1;
                    if (drag[2] == 1 && puesta) {
                        int sw = contexto.getResources().getDisplayMetrics().widthPixels;
                        int sh = contexto.getResources().getDisplayMetrics().heightPixels;
                        if (mini) {
                            // Mini mode uses TOP|START, so the position is clamped to keep the
                            // whole window on screen; with sw 1080 and width 200, x stays within
                            // [0, 880].
                            params.x = Math.max(0, Math.min(sw - raiz.getWidth(), (int) (drag[3] + dx)));
                            params.y = Math.max(0, Math.min(sh - raiz.getHeight(), (int) (drag[4] + dy)));
                        } else {
                            // Centered mode only moves vertically within ±half the free height;
                            // with sh 2000 and height 1200 the limit is 400. A window taller than
                            // the screen is pinned at 0.
                            int limite = Math.max(0, (sh - raiz.getHeight()) / 2);
                            params.y = Math.max(-limite, Math.min(limite, (int) (drag[4] + dy)));
                        }
                        // Layout failures are ignored so a drag never throws out of the listener.
                        try { gestor.updateViewLayout(raiz, params); } catch (Exception e) { }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // A tap without drag in mini mode restores the window if held up to 700ms and
                    // closes it if held longer; the hold is measured only at release. In full mode
                    // the tap calls `hablarAhora`.
                    if (drag[2] == 0) {
                        if (mini) {
                            if (System.currentTimeMillis() - pulsado[0] > 700) core.cerrar();
                            else restaurar();
                        } else core.hablarAhora();
                    }
                    return true;
            }
            // Any other action, such as CANCEL, is not consumed.
            return false;
        });

        core = new AsistenteCore(contexto, this);
        try {
            gestor.addView(raiz, params);
            puesta = true;
            raiz.setScaleX(1f); raiz.setScaleY(1f); raiz.setAlpha(1f);
        } catch (Exception e) {
            puesta = false;
            alCerrar.run();
            return false;
        }
        estado(AsistenteCore.IDLE, "Preparando…");
        // Starting the core waits for the first frame and is skipped if the window was closed or
        // minimized meanwhile.
        PrimerDibujo.despues(raiz, () -> {
            if (puesta && !mini) {
                RegistroInicio.etapa(contexto, "Esfera visible");
                core.iniciar();
            }
        });
        return true;
    }

    private void actualizaCaja() {
        if (caja == null) return;
        // The box is shown only outside mini mode and when any of status, spoken or reply text is
        // non-empty.
        boolean hay = estado.getText().length() + dicho.getText().length()
            + respuesta.getText().length() > 0;
        caja.setVisibility((mini || !hay) ? View.GONE : View.VISIBLE);
    }

    /** Mini: solo el icono flotante a la derecha; tocar restaura, mantener pulsado cierra. */
    public void minimizar() {
        // The guard makes `pausar` run once per minimize and never before the window is attached.
        if (!puesta || mini) return;
        mini = true;
        core.pausar();
        int sw = contexto.getResources().getDisplayMetrics().widthPixels;
        int sh = contexto.getResources().getDisplayMetrics().heightPixels;
        int icono = dp(64);
        orb.getLayoutParams().width = icono;
        orb.getLayoutParams().height = icono;
        orb.requestLayout();
        caja.setVisibility(View.GONE);
        filaConf.setVisibility(View.GONE);
        filaBot.setVisibility(View.GONE);
        raiz.setPadding(dp(2), dp(2), dp(2), dp(2));
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP | Gravity.START;
        // The 64dp icon sits 12dp from the right edge and 35% down; at density 3 on 1080x2000 that
        // is x = 1080 − 192 − 36 = 852 and y = 700.
        params.x = sw - icono - dp(12);
        params.y = (int) (sh * 0.35f);
        // The screen may sleep while minimized; `restaurar` sets the flag again.
        params.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        orb.setContentDescription("Lestard minimizada. Toca para hablar, mantén pulsado para cerrar.");
        try { gestor.updateViewLayout(raiz, params); } catch (Exception e) { }
    }

    public void restaurar() {
        if (!puesta || !mini) return;
        mini = false;
        orb.getLayoutParams().width = ladoGrande;
        orb.getLayoutParams().height = ladoGrande;
        orb.requestLayout();
        // Only the bar comes back here; the box and confirmation row stay hidden until the next
        // `estado`, `respuesta` or `borrador` call.
        filaBot.setVisibility(View.VISIBLE);
        raiz.setPadding(dp(8), dp(8), dp(8), dp(8));
        params.width = Math.min(contexto.getResources().getDisplayMetrics().widthPixels - dp(16), dp(340));
        params.gravity = Gravity.CENTER;
        params.x = 0;
        params.y = 0;
        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        try { gestor.updateViewLayout(raiz, params); } catch (Exception e) { }
        // The core resumes only after the full layout is reapplied, mirroring `pausar` in
        // `minimizar`.
        core.reanudar();
    }

    public boolean esMini() { return mini; }

    // ---------- Host ----------
    @Override public void estado(int modo, String txt) {
        // Callbacks that arrive before `mostrar` built the views are ignored; `txt` must be
        // non-null.
        if (orb == null) return;
        orb.setEstado(modo);
        estadoActual = modo;
        estado.setText(txt.toUpperCase());
        // The response stays visible only in the error state or while a draft awaits confirmation.
        if (modo != AsistenteCore.ERROR && !confirmando) respuesta.setVisibility(View.GONE);
        actualizaCaja();
    }
    /**
     * The argument is ignored; the spoken line is always cleared and hidden.
     */
    @Override public void dicho(String txt) { if (dicho == null) return; dicho.setText(""); dicho.setVisibility(View.GONE); }
    @Override public void respuesta(String txt) {
        if (respuesta == null) return;
        // Outside the error state and confirmation, the text is discarded, not kept for later.
        boolean mostrar = estadoActual == AsistenteCore.ERROR || confirmando;
        respuesta.setText(mostrar ? txt : "");
        respuesta.setVisibility(mostrar ? View.VISIBLE : View.GONE);
        actualizaCaja();
    }
    @Override public void borrador(JSONObject datos) {
        // `confirmando` must be set before calling `respuesta`, which reads it to decide whether
        // the draft text shows.
        confirmando = datos != null;
        if (filaConf != null) filaConf.setVisibility(confirmando ? View.VISIBLE : View.GONE);
        // `optString` yields an empty string for missing keys. A null draft passes "", which hides
        // the reply unless the mode is ERROR.
        respuesta(datos == null ? "" :
            "Para: " + datos.optString("para") + "\n" + datos.optString("asunto") + "\n" + datos.optString("texto"));
    }
    @Override public void nivel(float v) { if (orb != null) orb.setNivel(v); }
    /**
     * `puesta` is cleared first so repeated calls remove the view only once, and the drag and
     * first-draw handlers stop acting. The fade runs for 160ms before removal; if animating
     * throws, the view is removed at once. `alCerrar` runs on every call.
     */
    @Override public void cerrar() {
        if (puesta) {
            puesta = false;
            try {
                // coreografía de salida: desvanecido + leve encogimiento
                raiz.animate().alpha(0f).scaleX(0.9f).scaleY(0.9f).setDuration(160)
                    .withEndAction(() -> {
                        try { gestor.removeView(raiz); } catch (Exception e) { }
                    }).start();
            } catch (Exception e) {
                try { gestor.removeView(raiz); } catch (Exception e2) { }
            }
        }
        alCerrar.run();
    }

    /** Cierra la esfera a través del núcleo, si ya existe. */
    public void forzarCierre() {
        // Does nothing before `mostrar` has created the core.
        if (core != null) core.cerrar();
    }
}
