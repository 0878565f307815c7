/*
 * Turns interface strings written in Russian, English, Ukrainian or German into translatable game
 * text components, so they show in the player's chosen language instead of the language they were
 * written in. A fixed table maps each known string to a translation key. component looks a string
 * up after trimming it and keeps any trailing spaces. It also splits off a leading source label
 * and shows anything it does not recognise unchanged. text runs the same path and flattens the
 * result to a plain string. The table never changes after class loading, so no call order or setup
 * is needed.
 */
package dev.ralvebex.i18n;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Only static members and one immutable table, so callers use the class directly and every call
 * with the same input gives a component built the same way.
 */
public final class UiText {
    /**
     * Blocks instantiation so the class is only ever used through its static methods.
     */
    private UiText() {}

    /**
     * Maps each known display string, in any of the supported languages, to a translation key.
     * Several sources share one key, so "Save", "Сохранить", "Зберегти" and "Speichern" all
     * resolve to the same entry and render in the current language. Matching is exact and
     * case-sensitive after outer whitespace is removed. Characters must match too: "Передача −"
     * uses the Unicode minus sign, and the Ukrainian words use the typographic apostrophe, so a
     * plain hyphen or ASCII quote will not match. Map.ofEntries rejects duplicate keys and null
     * keys or values, and it does so when the class initialises. Adding a string that is already
     * present therefore makes the first use of UiText fail with an exception. The resulting map is
     * unmodifiable.
     */
    private static final Map<String, String> KEYS = Map.ofEntries(
            Map.entry("Кнопка штурвала 1", "gui.dashpanels_ultra.yoke_button_1"),
            Map.entry("Кнопка штурвала 2", "gui.dashpanels_ultra.yoke_button_2"),
            Map.entry("Кнопка штурвала 3", "gui.dashpanels_ultra.yoke_button_3"),
            Map.entry("Кнопка штурвала 4", "gui.dashpanels_ultra.yoke_button_4"),
            Map.entry("Наклон влево", "gui.dashpanels_ultra.yoke_tilt_left"),
            Map.entry("Наклон вправо", "gui.dashpanels_ultra.yoke_tilt_right"),
            Map.entry("От себя", "gui.dashpanels_ultra.yoke_push"),
            Map.entry("На себя", "gui.dashpanels_ultra.yoke_pull"),
            Map.entry("Поворот влево", "gui.dashpanels_ultra.yoke_turn_left"),
            Map.entry("Поворот вправо", "gui.dashpanels_ultra.yoke_turn_right"),
            Map.entry("Вращать рукоятку мышью", "gui.dashpanels_ultra.yoke_rotate_grip"),
            Map.entry("Центр", "gui.dashpanels_ultra.yoke_center"),
            Map.entry("Передача +", "gui.dashpanels_ultra.shift_up"),
            Map.entry("Передача −", "gui.dashpanels_ultra.shift_down"),
            Map.entry("Назад", "ui.dashpanels_ultra.text_00"), Map.entry("Back", "ui.dashpanels_ultra.text_00"), Map.entry("Zurück", "ui.dashpanels_ultra.text_00"),
            Map.entry("Сохранить", "ui.dashpanels_ultra.text_01"), Map.entry("Save", "ui.dashpanels_ultra.text_01"), Map.entry("Зберегти", "ui.dashpanels_ultra.text_01"), Map.entry("Speichern", "ui.dashpanels_ultra.text_01"),
            Map.entry("Готово", "ui.dashpanels_ultra.text_02"), Map.entry("Done", "ui.dashpanels_ultra.text_02"), Map.entry("Fertig", "ui.dashpanels_ultra.text_02"),
            Map.entry("Имя", "ui.dashpanels_ultra.text_03"), Map.entry("Name", "ui.dashpanels_ultra.text_04"), Map.entry("Ім’я", "ui.dashpanels_ultra.text_03"), Map.entry("Название", "ui.dashpanels_ultra.text_04"), Map.entry("Назва", "ui.dashpanels_ultra.text_04"),
            Map.entry("Название модуля", "ui.dashpanels_ultra.text_05"), Map.entry("Module name", "ui.dashpanels_ultra.text_05"), Map.entry("Назва модуля", "ui.dashpanels_ultra.text_05"), Map.entry("Modulname", "ui.dashpanels_ultra.text_05"),
            Map.entry("Название уже занято", "ui.dashpanels_ultra.text_06"), Map.entry("Name already in use", "ui.dashpanels_ultra.text_06"), Map.entry("Назва вже зайнята", "ui.dashpanels_ultra.text_06"), Map.entry("Name bereits vergeben", "ui.dashpanels_ultra.text_06"),
            Map.entry("Недопустимое название", "ui.dashpanels_ultra.text_07"), Map.entry("Invalid name", "ui.dashpanels_ultra.text_07"), Map.entry("Неприпустима назва", "ui.dashpanels_ultra.text_07"), Map.entry("Ungültiger Name", "ui.dashpanels_ultra.text_07"),
            Map.entry("Модуль уже удалён", "ui.dashpanels_ultra.text_08"), Map.entry("Module was removed", "ui.dashpanels_ultra.text_08"), Map.entry("Модуль уже видалено", "ui.dashpanels_ultra.text_08"), Map.entry("Modul wurde entfernt", "ui.dashpanels_ultra.text_08"),
            Map.entry("Применить", "ui.dashpanels_ultra.text_09"), Map.entry("Apply", "ui.dashpanels_ultra.text_09"), Map.entry("Застосувати", "ui.dashpanels_ultra.text_09"), Map.entry("Anwenden", "ui.dashpanels_ultra.text_09"),
            Map.entry("Управление модулями", "ui.dashpanels_ultra.text_10"), Map.entry("Module controls", "ui.dashpanels_ultra.text_10"), Map.entry("Керування модулями", "ui.dashpanels_ultra.text_10"), Map.entry("Modulsteuerung", "ui.dashpanels_ultra.text_10"),
            Map.entry("Управление панелью", "ui.dashpanels_ultra.text_11"), Map.entry("Panel controls", "ui.dashpanels_ultra.text_11"), Map.entry("Керування панеллю", "ui.dashpanels_ultra.text_11"), Map.entry("Panelsteuerung", "ui.dashpanels_ultra.text_11"),
            Map.entry("Назначить клавиши", "ui.dashpanels_ultra.text_12"), Map.entry("Assign keys", "ui.dashpanels_ultra.text_12"), Map.entry("Призначити клавіші", "ui.dashpanels_ultra.text_12"), Map.entry("Tasten zuweisen", "ui.dashpanels_ultra.text_12"),
            Map.entry("Назначения клавиш сохранены", "ui.dashpanels_ultra.text_13"), Map.entry("Key bindings saved", "ui.dashpanels_ultra.text_13"), Map.entry("Призначення клавіш збережено", "ui.dashpanels_ultra.text_13"), Map.entry("Tastenbelegung gespeichert", "ui.dashpanels_ultra.text_13"),
            Map.entry("Крутите мышь", "ui.dashpanels_ultra.text_14"), Map.entry("Scroll the mouse", "ui.dashpanels_ultra.text_14"), Map.entry("Крутіть коліщатко", "ui.dashpanels_ultra.text_14"), Map.entry("Mit dem Mausrad scrollen", "ui.dashpanels_ultra.text_14"),
            Map.entry("Отображение", "ui.dashpanels_ultra.text_15"), Map.entry("Display", "ui.dashpanels_ultra.text_15"), Map.entry("Відображення", "ui.dashpanels_ultra.text_15"), Map.entry("Anzeige", "ui.dashpanels_ultra.text_15"),
            Map.entry("Не поддерживается ·", "ui.dashpanels_ultra.text_16"), Map.entry("Unsupported ·", "ui.dashpanels_ultra.text_16"), Map.entry("Не підтримується ·", "ui.dashpanels_ultra.text_16"), Map.entry("Nicht unterstützt ·", "ui.dashpanels_ultra.text_16"),
            Map.entry("Модулей:", "ui.dashpanels_ultra.text_17"), Map.entry("Modules:", "ui.dashpanels_ultra.text_17"), Map.entry("Модулів:", "ui.dashpanels_ultra.text_17"), Map.entry("Module:", "ui.dashpanels_ultra.text_17"),
            Map.entry("Клавиша", "ui.dashpanels_ultra.text_18"), Map.entry("Key", "ui.dashpanels_ultra.text_18"), Map.entry("Клавіша", "ui.dashpanels_ultra.text_18"), Map.entry("Taste", "ui.dashpanels_ultra.text_18"),
            Map.entry("Кнопка", "ui.dashpanels_ultra.text_19"), Map.entry("Button", "ui.dashpanels_ultra.text_19"), Map.entry("Knopf", "ui.dashpanels_ultra.text_19"),
            Map.entry("Мышь", "ui.dashpanels_ultra.text_20"), Map.entry("Mouse", "ui.dashpanels_ultra.text_20"), Map.entry("Миша", "ui.dashpanels_ultra.text_20"), Map.entry("Maus", "ui.dashpanels_ultra.text_20"),
            Map.entry("Средняя", "ui.dashpanels_ultra.text_21"), Map.entry("Middle", "ui.dashpanels_ultra.text_21"), Map.entry("Середня", "ui.dashpanels_ultra.text_21"), Map.entry("Mittlere Taste", "ui.dashpanels_ultra.text_21"),
            Map.entry("ЛКМ", "ui.dashpanels_ultra.text_22"), Map.entry("LMB", "ui.dashpanels_ultra.text_22"), Map.entry("Linke Maustaste", "ui.dashpanels_ultra.text_22"),
            Map.entry("ПКМ", "ui.dashpanels_ultra.text_23"), Map.entry("RMB", "ui.dashpanels_ultra.text_23"), Map.entry("Rechte Maustaste", "ui.dashpanels_ultra.text_23"),
            Map.entry("Колесо ↑", "ui.dashpanels_ultra.text_24"), Map.entry("Wheel ↑", "ui.dashpanels_ultra.text_24"), Map.entry("Коліщатко ↑", "ui.dashpanels_ultra.text_24"), Map.entry("Mausrad ↑", "ui.dashpanels_ultra.text_24"),
            Map.entry("Колесо ↓", "ui.dashpanels_ultra.text_25"), Map.entry("Wheel ↓", "ui.dashpanels_ultra.text_25"), Map.entry("Коліщатко ↓", "ui.dashpanels_ultra.text_25"), Map.entry("Mausrad ↓", "ui.dashpanels_ultra.text_25"),
            Map.entry("Колесо ←", "ui.dashpanels_ultra.text_26"), Map.entry("Wheel ←", "ui.dashpanels_ultra.text_26"), Map.entry("Коліщатко ←", "ui.dashpanels_ultra.text_26"), Map.entry("Mausrad ←", "ui.dashpanels_ultra.text_26"),
            Map.entry("Колесо →", "ui.dashpanels_ultra.text_27"), Map.entry("Wheel →", "ui.dashpanels_ultra.text_27"), Map.entry("Коліщатко →", "ui.dashpanels_ultra.text_27"), Map.entry("Mausrad →", "ui.dashpanels_ultra.text_27"),
            Map.entry("Переключить", "ui.dashpanels_ultra.text_28"), Map.entry("Toggle", "ui.dashpanels_ultra.text_28"), Map.entry("Перемкнути", "ui.dashpanels_ultra.text_28"), Map.entry("Umschalten", "ui.dashpanels_ultra.text_28"),
            Map.entry("Влево", "ui.dashpanels_ultra.text_29"), Map.entry("Left", "ui.dashpanels_ultra.text_29"), Map.entry("Ліворуч", "ui.dashpanels_ultra.text_29"), Map.entry("Links", "ui.dashpanels_ultra.text_29"),
            Map.entry("Вправо", "ui.dashpanels_ultra.text_30"), Map.entry("Right", "ui.dashpanels_ultra.text_30"), Map.entry("Праворуч", "ui.dashpanels_ultra.text_30"), Map.entry("Rechts", "ui.dashpanels_ultra.text_30"),
            Map.entry("Вперёд", "ui.dashpanels_ultra.text_31"), Map.entry("Forward", "ui.dashpanels_ultra.text_31"), Map.entry("Вперед", "ui.dashpanels_ultra.text_31"), Map.entry("Vorwärts", "ui.dashpanels_ultra.text_31"),
            Map.entry("Увеличить", "ui.dashpanels_ultra.text_32"), Map.entry("Increase", "ui.dashpanels_ultra.text_32"), Map.entry("Збільшити", "ui.dashpanels_ultra.text_32"), Map.entry("Erhöhen", "ui.dashpanels_ultra.text_32"),
            Map.entry("Уменьшить", "ui.dashpanels_ultra.text_33"), Map.entry("Decrease", "ui.dashpanels_ultra.text_33"), Map.entry("Зменшити", "ui.dashpanels_ultra.text_33"), Map.entry("Verringern", "ui.dashpanels_ultra.text_33"),
            Map.entry("По часовой", "ui.dashpanels_ultra.text_34"), Map.entry("Clockwise", "ui.dashpanels_ultra.text_34"), Map.entry("За годинниковою", "ui.dashpanels_ultra.text_34"), Map.entry("Im Uhrzeigersinn", "ui.dashpanels_ultra.text_34"),
            Map.entry("Против часовой", "ui.dashpanels_ultra.text_35"), Map.entry("Counterclockwise", "ui.dashpanels_ultra.text_35"), Map.entry("Проти годинникової", "ui.dashpanels_ultra.text_35"), Map.entry("Gegen Uhrzeigersinn", "ui.dashpanels_ultra.text_35"),
            Map.entry("АКТИВНО", "ui.dashpanels_ultra.text_36"), Map.entry("ACTIVE", "ui.dashpanels_ultra.text_36"), Map.entry("AKTIV", "ui.dashpanels_ultra.text_36"),
            Map.entry("НЕАКТИВНО", "ui.dashpanels_ultra.text_37"), Map.entry("INACTIVE", "ui.dashpanels_ultra.text_37"), Map.entry("INAKTIV", "ui.dashpanels_ultra.text_37"),
            Map.entry("КПП", "ui.dashpanels_ultra.text_38"),
            Map.entry("Gearbox", "ui.dashpanels_ultra.text_39"), Map.entry("Getriebe", "ui.dashpanels_ultra.text_39"), Map.entry("Коробка передач", "ui.dashpanels_ultra.text_39"),
            Map.entry("Первая", "ui.dashpanels_ultra.text_40"), Map.entry("First", "ui.dashpanels_ultra.text_40"), Map.entry("Перша", "ui.dashpanels_ultra.text_40"), Map.entry("Erster Gang", "ui.dashpanels_ultra.text_40"),
            Map.entry("Вторая", "ui.dashpanels_ultra.text_41"), Map.entry("Second", "ui.dashpanels_ultra.text_41"), Map.entry("Друга", "ui.dashpanels_ultra.text_41"), Map.entry("Zweiter Gang", "ui.dashpanels_ultra.text_41"),
            Map.entry("Третья", "ui.dashpanels_ultra.text_42"), Map.entry("Third", "ui.dashpanels_ultra.text_42"), Map.entry("Третя", "ui.dashpanels_ultra.text_42"), Map.entry("Dritter Gang", "ui.dashpanels_ultra.text_42"),
            Map.entry("Четвёртая", "ui.dashpanels_ultra.text_43"), Map.entry("Fourth", "ui.dashpanels_ultra.text_43"), Map.entry("Четверта", "ui.dashpanels_ultra.text_43"), Map.entry("Vierter Gang", "ui.dashpanels_ultra.text_43"),
            Map.entry("Пятая", "ui.dashpanels_ultra.text_44"), Map.entry("Fifth", "ui.dashpanels_ultra.text_44"), Map.entry("П’ята", "ui.dashpanels_ultra.text_44"), Map.entry("Fünfter Gang", "ui.dashpanels_ultra.text_44"),
            Map.entry("Задний ход", "ui.dashpanels_ultra.text_45"), Map.entry("Reverse", "ui.dashpanels_ultra.text_46"), Map.entry("Задній хід", "ui.dashpanels_ultra.text_45"), Map.entry("Rückwärtsgang", "ui.dashpanels_ultra.text_45"),
            Map.entry("Задняя", "ui.dashpanels_ultra.text_46"), Map.entry("Задня", "ui.dashpanels_ultra.text_46"), Map.entry("Rückwärts", "ui.dashpanels_ultra.text_46"),
            Map.entry("Автоматическая", "ui.dashpanels_ultra.text_47"), Map.entry("Automatic", "ui.dashpanels_ultra.text_47"), Map.entry("Автоматична", "ui.dashpanels_ultra.text_47"), Map.entry("Automatik", "ui.dashpanels_ultra.text_47"),
            Map.entry("Нейтраль", "ui.dashpanels_ultra.text_48"), Map.entry("Neutral", "ui.dashpanels_ultra.text_48"), Map.entry("Leerlauf", "ui.dashpanels_ultra.text_48"),
            Map.entry("Пониженная", "ui.dashpanels_ultra.text_49"), Map.entry("Low", "ui.dashpanels_ultra.text_49"), Map.entry("Знижена", "ui.dashpanels_ultra.text_49"), Map.entry("Niedriger Gang", "ui.dashpanels_ultra.text_49"),
            Map.entry("Повышенная", "ui.dashpanels_ultra.text_50"), Map.entry("High", "ui.dashpanels_ultra.text_50"), Map.entry("Підвищена", "ui.dashpanels_ultra.text_50"), Map.entry("Hoher Gang", "ui.dashpanels_ultra.text_50"),
            Map.entry("Допустимы числа от 0 до 1", "ui.dashpanels_ultra.text_51"), Map.entry("Enter a number from 0 to 1", "ui.dashpanels_ultra.text_51"), Map.entry("Введіть число від 0 до 1", "ui.dashpanels_ultra.text_51"), Map.entry("Zahl von 0 bis 1 eingeben", "ui.dashpanels_ultra.text_51"),
            Map.entry("Shift + ПКМ: сменить режим", "ui.dashpanels_ultra.text_52"), Map.entry("Shift + RMB: change mode", "ui.dashpanels_ultra.text_52"), Map.entry("Shift + ПКМ: змінити режим", "ui.dashpanels_ultra.text_52"), Map.entry("Umschalt + Rechtsklick: Modus wechseln", "ui.dashpanels_ultra.text_52"),
            Map.entry("Режим: управляющая панель", "ui.dashpanels_ultra.text_53"), Map.entry("Mode: control panel", "ui.dashpanels_ultra.text_53"), Map.entry("Режим: керувальна панель", "ui.dashpanels_ultra.text_53"), Map.entry("Modus: Steuerpanel", "ui.dashpanels_ultra.text_53"),
            Map.entry("Режим: соединение панелей", "ui.dashpanels_ultra.text_54"), Map.entry("Mode: panel connection", "ui.dashpanels_ultra.text_54"), Map.entry("Режим: з’єднання панелей", "ui.dashpanels_ultra.text_54"), Map.entry("Modus: Panels verbinden", "ui.dashpanels_ultra.text_54"),
            Map.entry("Провод: режим управляющей панели", "ui.dashpanels_ultra.text_55"), Map.entry("Wire: control panel mode", "ui.dashpanels_ultra.text_55"), Map.entry("Провід: режим керувальної панелі", "ui.dashpanels_ultra.text_55"), Map.entry("Kabel: Steuerpanelmodus", "ui.dashpanels_ultra.text_55"),
            Map.entry("Провод: режим соединения панелей", "ui.dashpanels_ultra.text_56"), Map.entry("Wire: panel connection mode", "ui.dashpanels_ultra.text_56"), Map.entry("Провід: режим з’єднання панелей", "ui.dashpanels_ultra.text_56"), Map.entry("Kabel: Panels verbinden", "ui.dashpanels_ultra.text_56"),
            Map.entry("ПКМ по двум панелям: соединить / разъединить", "ui.dashpanels_ultra.text_57"), Map.entry("RMB two panels: connect / disconnect", "ui.dashpanels_ultra.text_57"), Map.entry("ПКМ по двох панелях: з’єднати / роз’єднати", "ui.dashpanels_ultra.text_57"), Map.entry("Zwei Panels rechtsklicken: verbinden / trennen", "ui.dashpanels_ultra.text_57"),
            Map.entry("Первая панель выбрана", "ui.dashpanels_ultra.text_58"), Map.entry("First panel selected", "ui.dashpanels_ultra.text_58"), Map.entry("Першу панель вибрано", "ui.dashpanels_ultra.text_58"), Map.entry("Erstes Panel ausgewählt", "ui.dashpanels_ultra.text_58"),
            Map.entry("Первая панель выбрана. Нажмите ПКМ по второй панели.", "ui.dashpanels_ultra.text_59"), Map.entry("First panel selected. Right-click the second panel.", "ui.dashpanels_ultra.text_59"), Map.entry("Першу панель вибрано. Натисніть ПКМ по другій.", "ui.dashpanels_ultra.text_59"), Map.entry("Erstes Panel ausgewählt. Zweites Panel rechtsklicken.", "ui.dashpanels_ultra.text_59"),
            Map.entry("Первая панель не загружена в этом измерении", "ui.dashpanels_ultra.text_60"), Map.entry("First panel is not loaded in this dimension", "ui.dashpanels_ultra.text_60"), Map.entry("Першу панель не завантажено в цьому вимірі", "ui.dashpanels_ultra.text_60"), Map.entry("Erstes Panel in dieser Dimension nicht geladen", "ui.dashpanels_ultra.text_60"),
            Map.entry("Выбор первой панели отменён", "ui.dashpanels_ultra.text_61"), Map.entry("Panel selection cleared", "ui.dashpanels_ultra.text_61"), Map.entry("Вибір панелі скасовано", "ui.dashpanels_ultra.text_61"), Map.entry("Panelauswahl gelöscht", "ui.dashpanels_ultra.text_61"),
            Map.entry("Панели соединены невидимым проводом", "ui.dashpanels_ultra.text_62"), Map.entry("Panels connected by an invisible wire", "ui.dashpanels_ultra.text_62"), Map.entry("Панелі з’єднано невидимим проводом", "ui.dashpanels_ultra.text_62"), Map.entry("Panels durch unsichtbares Kabel verbunden", "ui.dashpanels_ultra.text_62"),
            Map.entry("Невидимый провод между панелями удалён", "ui.dashpanels_ultra.text_63"), Map.entry("Invisible panel wire removed", "ui.dashpanels_ultra.text_63"), Map.entry("Невидимий провід між панелями видалено", "ui.dashpanels_ultra.text_63"), Map.entry("Unsichtbares Panelkabel entfernt", "ui.dashpanels_ultra.text_63"),
            Map.entry("Для панели ссылок используйте режим соединения", "ui.dashpanels_ultra.text_64"), Map.entry("Use connection mode for Panel Links", "ui.dashpanels_ultra.text_64"), Map.entry("Для панелі зв’язку використовуйте режим з’єднання", "ui.dashpanels_ultra.text_64"), Map.entry("Für Panel Links den Verbindungsmodus nutzen", "ui.dashpanels_ultra.text_64"),
            Map.entry("Управляющая панель включена. Ключ — настройки; пустая рука — управление.", "ui.dashpanels_ultra.text_65"), Map.entry("Controller enabled. Wrench: settings; empty hand: control.", "ui.dashpanels_ultra.text_65"), Map.entry("Керування ввімкнено. Ключ: налаштування; порожня рука: керування.", "ui.dashpanels_ultra.text_65"), Map.entry("Steuerung aktiv. Schraubenschlüssel: Einstellungen; leere Hand: steuern.", "ui.dashpanels_ultra.text_65"),
            Map.entry("Управляющая панель отключена", "ui.dashpanels_ultra.text_66"), Map.entry("Controller disabled", "ui.dashpanels_ultra.text_66"), Map.entry("Керування вимкнено", "ui.dashpanels_ultra.text_66"), Map.entry("Steuerung deaktiviert", "ui.dashpanels_ultra.text_66"),
            Map.entry("Эта сеть уже управляется другим игроком", "ui.dashpanels_ultra.text_67"), Map.entry("Another player controls this network", "ui.dashpanels_ultra.text_67"), Map.entry("Інший гравець уже керує цією мережею", "ui.dashpanels_ultra.text_67"), Map.entry("Ein anderer Spieler steuert dieses Netz", "ui.dashpanels_ultra.text_67"),
            Map.entry("Сначала выберите рычаг или кнопку", "ui.dashpanels_ultra.text_68"), Map.entry("Select a lever or button first", "ui.dashpanels_ultra.text_68"), Map.entry("Спочатку виберіть важіль або кнопку", "ui.dashpanels_ultra.text_68"), Map.entry("Zuerst Hebel oder Knopf auswählen", "ui.dashpanels_ultra.text_68"),
            Map.entry("Выберите лампу или другой модуль вывода", "ui.dashpanels_ultra.text_69"), Map.entry("Select a lamp or another output", "ui.dashpanels_ultra.text_69"), Map.entry("Виберіть лампу або інший модуль виводу", "ui.dashpanels_ultra.text_69"), Map.entry("Lampe oder anderen Ausgang auswählen", "ui.dashpanels_ultra.text_69"),
            Map.entry("Источник:", "ui.dashpanels_ultra.text_70"), Map.entry("Source:", "ui.dashpanels_ultra.text_70"), Map.entry("Джерело:", "ui.dashpanels_ultra.text_70"), Map.entry("Quelle:", "ui.dashpanels_ultra.text_70"),
            Map.entry("Модули соединены", "ui.dashpanels_ultra.text_71"), Map.entry("Modules connected", "ui.dashpanels_ultra.text_71"), Map.entry("Модулі з’єднано", "ui.dashpanels_ultra.text_71"), Map.entry("Module verbunden", "ui.dashpanels_ultra.text_71"),
            Map.entry("Связь модулей удалена", "ui.dashpanels_ultra.text_72"), Map.entry("Module link removed", "ui.dashpanels_ultra.text_72"), Map.entry("Зв’язок модулів видалено", "ui.dashpanels_ultra.text_72"), Map.entry("Modulverbindung entfernt", "ui.dashpanels_ultra.text_72"));

    /**
     * Resolves a source string in three stages: an exact table match, then a recognised "source"
     * prefix followed by free text, then a plain literal. Only the first two stages produce text
     * that follows the game language. The last one shows the input exactly as passed, including
     * its whitespace. A null source fails at the strip call with a NullPointerException.
     */
    public static Component component(String source) {
        // strip removes leading and trailing whitespace before the lookup, so " Apply " and
        // "Apply" find the same key. Only the trailing part is put back below; leading whitespace
        // is not carried into the result.
        String key = KEYS.get(source.strip());
        // A non-null key means the whole trimmed string is a known label. This check runs before
        // the prefix loop, so a bare "Source:" or "Источник:" with nothing after it is handled
        // here as an ordinary label rather than split.
        if (key != null) {
            // Creates a component that holds the key rather than resolved text, so the words are
            // looked up against the active language whenever the component is displayed or
            // converted to a string.
            MutableComponent c = Component.translatable(key);
            // Counts the trailing whitespace characters by comparing lengths. For "Save  " the
            // length is 6 and the stripped length is 4, giving 2. Leading whitespace never affects
            // this count because stripTrailing leaves the front of the string alone.
            int spaces = source.length() - source.stripTrailing().length();
            // Re-adds the counted trailing characters as ordinary spaces so that callers which
            // join labels with following text keep their spacing. "Save  " becomes the translated
            // text followed by two spaces, while "Save" returns the component with nothing
            // appended. Any trailing tab or other whitespace character is replaced by a plain
            // space, one for one.
            return spaces > 0 ? c.append(" ".repeat(spaces)) : c;
        }
        // Reached only when the trimmed string as a whole is not a known label. Just the Russian
        // and English forms of the source label are split here, each with its single trailing
        // space. A Ukrainian or German label followed by more text skips this loop and falls
        // through to the literal case. Whichever prefix matches first is used, and at most one can
        // match a given string.
        for (String prefix : List.of("Источник: ", "Source: ")) {
            // The prefix includes the space, so "Source:Lever" does not match and drops to the
            // literal case. "Source: Lever 3" matches with the remainder "Lever 3".
            if (source.startsWith(prefix)) {
                // Looks up the stripped prefix, "Source:" or "Источник:", which the table maps to
                // the same key, and translates only that label. A single space is then appended,
                // followed by the rest of the input as literal, untranslated text. For "Source:
                // Lever 3" the result is the translated label, a space, and "Lever 3". Extra
                // spaces after the prefix survive in the remainder, so "Source:  x" keeps two
                // spaces before "x". The lookup cannot return null here because both stripped
                // prefixes are table keys. Removing either of them from the table would make this
                // call fail.
                return Component.translatable(KEYS.get(prefix.strip())).append(" ").append(source.substring(prefix.length()));
            }
        }
        // Anything unrecognised is shown exactly as given, with no trimming, so untranslated text
        // and names still reach the screen unchanged. Such text stays in whatever language it was
        // written in.
        return Component.literal(source);
    }

    /**
     * Same resolution as component, flattened to a String for callers that need plain text, such
     * as width measurement or string concatenation, rather than a component.
     */
    public static String text(String source) {
        // getString resolves a translatable component through the game's language at the moment of
        // the call. The returned String is therefore a snapshot: it does not update if the
        // language changes later, unlike a component that is kept and displayed again. Any
        // appended trailing spaces or literal remainder are included in the result.
        return component(source).getString();
    }
}
