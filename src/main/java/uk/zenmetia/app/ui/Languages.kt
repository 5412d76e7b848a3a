package uk.zenmetia.app.ui

// Selectable app languages: (key, locale tag, name in that language).
val LANGUAGES = listOf(
    Language("en", "en", "English"),
    Language("zh-hans", "zh-Hans", "简体中文"), // Chinese (Simplified)
    Language("zh", "zh-Hant", "繁體中文"), // Chinese (Traditional)
    Language("hi", "hi", "हिन्दी"), // Hindi
    Language("es-419", "es-419", "Español (Latinoamérica)"), // Spanish (Latin America)
    Language("es", "es-ES", "Español (España)"), // Spanish (Spain)
    Language("ar", "ar", "العربية"), // Arabic
    Language("fr", "fr", "Français"), // French
    Language("pt", "pt-BR", "Português (BR)"), // Portuguese (Brazil)
    Language("pt-pt", "pt-PT", "Português (EU)"), // Portuguese (Portugal)
    Language("bn", "bn", "বাংলা"), // Bengali
    Language("ru", "ru", "Русский"), // Russian
    Language("ur", "ur", "اردو"), // Urdu
    Language("id", "id", "Bahasa Indonesia"), // Indonesian
    Language("de", "de", "Deutsch"), // German
    Language("ja", "ja", "日本語"), // Japanese
    Language("tr", "tr", "Türkçe"), // Turkish
    Language("ta", "ta", "தமிழ்"), // Tamil
    Language("vi", "vi", "Tiếng Việt"), // Vietnamese
    Language("fil", "fil", "Filipino"), // Filipino
    Language("ko", "ko", "한국어"), // Korean
    Language("fa", "fa", "فارسی"), // Farsi (Persian)
    Language("sw", "sw", "Kiswahili"), // Swahili
    Language("it", "it", "Italiano"), // Italian
    Language("th", "th", "ไทย"), // Thai
    Language("am", "am", "አማርኛ"), // Amharic
    Language("ps", "ps", "پښتو"), // Pashto
    Language("uz", "uz", "Oʻzbekcha"), // Uzbek
    Language("my", "my", "မြန်မာ"), // Burmese
    Language("pl", "pl", "Polski"), // Polish
    Language("ms", "ms", "Bahasa Melayu"), // Malay
    Language("uk", "uk", "Українська"), // Ukrainian
    Language("nl", "nl", "Nederlands"), // Dutch
    Language("ro", "ro", "Română"), // Romanian
    Language("az", "az", "Azərbaycanca"), // Azerbaijani
    Language("km", "km", "ខ្មែរ"), // Khmer
    Language("el", "el", "Ελληνικά"), // Greek
    Language("kk", "kk", "Қазақша"), // Kazakh
    Language("sv", "sv", "Svenska"), // Swedish
    Language("cs", "cs", "Čeština"), // Czech
    Language("tg", "tg", "Тоҷикӣ"), // Tajik
    Language("he", "he", "עברית"), // Hebrew
    Language("hy", "hy", "Հայերեն"), // Armenian
    Language("lo", "lo", "ລາວ"), // Lao
    Language("da", "da", "Dansk"), // Danish
    Language("fi", "fi", "Suomi"), // Finnish
    Language("ky", "ky", "Кыргызча"), // Kirghiz
    Language("no", "nb", "Norsk"), // Norwegian (Bokmål)
)
