/*
 * Holds the program's shared constants: numeric codes for applet, conversation and thread states,
 * hook points, dialog kinds and other options, bit flags and masks for rule values, slot indexes
 * into per-object tables, and character sets for Japanese text. Each group is its own numbering,
 * so equal values in different groups do not mean the same thing.
 */
package lanlezo;

/*=========*
 * 定数定義 *
 *=========*/

public class Constants
{
    /* Version */
    static final String SPEC_VERSION = "1.4";
    /* 定数 */
    static final double LN10 = 2.302585092994046;
    /**
     * Natural logarithm of 2, as LN10 is of 10; dividing Math.log(x) by it gives the base-2
     * logarithm.
     */
    static final double LN2 = 0.69314718055994529;
    /**
     * Full-width brackets in opening and closing pairs, so in the paired part each opener sits at
     * an even index with its closer right after it; the prolonged-sound mark ー at the end has no
     * partner.
     */
    static final String bracketChars = "「」（）『』〔〕［］｛｝〈〉《》【】＜＞≪≫ー";
    /**
     * Ideographic and full-width full stops and commas.
     */
    static final String periodChars = "。．、，";
    /**
     * Small kana for the doubled consonant and for ya, yu and yo, hiragana first and then
     * katakana.
     */
    static final String smallKanaChars = "っゃゅょッャュョ";
    /* コマンド共通の定数 */
    static final String COMMAND_LINE_PREFIX = "_CommandLine$";	/* カレント行の属性 */
    static final String COMMAND_ARG_PREFIX = "_CommandArg$";	/* 引数名のdataAttrName */
    static final int IF_COMMAND_TABLE_SIZE = 1000000;	/* $IfCommand用出力テーブルの数 */
    /**
     * 2 to the 16th power.
     */
    static final int IMG_PART_SIZE = 65536;	/* img部品のサイズ */
    /**
     * These thread states 1 to 5 are a different numbering from THREAD_STOPPED and its group
     * further down, which starts at 0; e.g. running is 2 here but 3 there, so values must not be
     * mixed between the two.
     */
    static final int THREAD_MAX_STEPS = 500;	/* スレッド実行時の最大ステップ数 */
    static final int THREAD_STATE_STOPPED = 1;	/* スレッド状態：停止中 */
    static final int THREAD_STATE_RUNNING = 2;	/* スレッド状態：実行中 */
    static final int THREAD_STATE_WAIT_VARIABLE = 3;	/* スレッド状態：実行変数決定待ち */
    static final int THREAD_STATE_START = 4;	/* スレッド状態：実行開始 */
    static final int THREAD_STATE_STOPPING = 5;	/* スレッド状態：停止処理中 */
    static final int GET_INPUT_CODE = 1000;	/* $getInput用 */
    static final int MUSIC_PLAY = 1;	/* $PlayMusic,$StopMusic コマンド用 */
    static final int MUSIC_STOP = 2;	/* $PlayMusic,$StopMusic コマンド用 */
    static final int NETWORK_BUFFER_MAX = 115;	/* ネットワーク通信バッファの最大値 */
    /* $RuleList, $getEventInput,イベント処理用テーブル */
    static final int EVENT_LOAD_RESOURCE = 253;	/* リソース読み込み */
    static final int QUIT_REQUEST_FROM_PAGE = 254;	/* 終了要求(主にVLApplet.htmlからの) */
    static final int QUIT_REQUEST_TO_PAGE = 1;	/* 終了要求(主にVLApplet.htmlへ) */
    static final int EVENT_THREAD_STATE = 2;	/* イベントスレッド動的状態 */
    /**
     * Applet states are byte values 0 to 14 with no gaps; 3 to 7 carry only their numbers.
     */
    static final byte APPLET_STATE_NONE = 0;	/* なし */
    static final byte APPLET_STATE_ACTIVE = 1;	/* ＊アプレット動的状態 */

    static final byte APPLET_STATE_START = 2;	/*  |開始 */
    static final byte APPLET_STATE_3 = 3;
    static final byte APPLET_STATE_4 = 4;
    static final byte APPLET_STATE_5 = 5;
    static final byte APPLET_STATE_6 = 6;
    static final byte APPLET_STATE_7 = 7;
    static final byte APPLET_STATE_END = 8;	/*  |終了 */
    static final byte APPLET_STATE_APPLET_STOP = 9;	/*  |アプレット停止 */
    static final byte APPLET_STATE_APPLET_START = 10;	/*  |アプレット開始 */
    static final byte APPLET_STATE_LIST_FILES_BEGIN = 11;	/*  |ファイルリスト取得開始($ListFiles１回目) */
    static final byte APPLET_STATE_LIST_FILES = 12;	/*  |ファイルリスト取得 */
    static final byte APPLET_STATE_READ_FILE_LIST_FIRST = 13;	/*  |ファイルリスト読み込み $ListFiles１回目) */
    static final byte APPLET_STATE_READ_FILE_LIST = 14;	/*  |ファイルリスト読み込み */
    /* 会話システム動的状態 */
    static final byte CONV_NONE = 0;	/*  |なし */
    static final byte CONV_WAIT_NEXT = 1;	/*  |次を待つだけ */
    static final byte CONV_WAIT_SPEECH_END = 2;	/*  |台詞終了待ち */
    static final byte CONV_WAIT_CHOICES_SHOWN = 3;	/*  |選択肢表示終了待ち */
    static final byte CONV_SELECTABLE = 4;	/*  |選択可能状態 */
    static final byte CONV_SELECTED = 5;	/*  |選択状態 */
    static final byte CONV_MOVE_CHANGE_START = 6;	/*  |移動による変化開始 */
    static final byte CONV_PREVENT_DOUBLE_SELECT = 7;	/*  |二重選択防止 */
    static final byte CONV_WAIT_INPUT = 8;	/*  |入力待ち状態 */
    static final byte CONV_TYPED = 9;	/*  |打ち込み済み */
    static final byte CONV_TYPING_ERASED = 10;	/*  |打ち込み消し済み */
    static final byte CONV_REPLIED = 11;	/*  |返事済み */
    static final byte CONV_CLICK_BUTTON_SHOWN = 12;	/*  |クリックボタン表示 */
    static final byte CONV_CLICK_BUTTON_PRESSED = 13;	/*  |クリックボタン押下 */
    static final byte CONV_PREVENT_DOUBLE_PRESS = 14;	/*  |二重押下防止 */
    static final byte CONV_STOPPED_FOR_DELETE = 15;	/*  |命令削除のため停止中 */
    static final byte CONV_LIST_FILES_BEGIN = 16;	/*  |ファイルリスト取得開始 */
    static final byte CONV_LIST_FILES = 17;	/*  |ファイルリスト取得 */
    static final byte CONV_READ_FILE_LIST = 18;	/*  |ファイルリスト読み込み */
    static final byte CONV_READ_FILE_LIST_END = 19;	/*  |ファイルリスト読み込み終了 */
    static final byte CONV_WAIT_CHANGE = 20;	/*  |変更待ち */
    static final byte CONV_CHANGED = 21;	/*  |変更済み */
    static final byte CONV_WAIT_END_IDLE = 22;	/*  |何もせず終了待ち */
    static final byte CONV_WAIT_ERASE_ACTION = 23;	/*  |$EraseAction待ち状態 */
    static final byte CONV_WAIT_GET_INPUT = 24;	/*  |$GetInput待ち状態 */
    static final byte CONV_SPEECH_REQUEST = 25;	/*  |台詞要求（台詞開始不可時の処理） */
    static final byte CONV_WAIT_DYNAMIC_INPUT = 26;	/*  |動的入力選択待ち */
    static final byte CONV_WAIT_SELECT = 27;	/*  |選択待ち */
    /**
     * Distinct from CONV_SELECT_DECIDED (41), which carries the same description; only the numbers
     * tell them apart.
     */
    static final byte CONV_SELECT_DONE = 28;	/*  |選択決定済み */
    static final byte CONV_DELETED = 29;	/*  |命令削除済み */
    static final byte CONV_STATELESS = 30;	/*  |動的状態を持たない命令 */
    static final byte CONV_WAIT_MUSIC_PLAY = 31;	/*  |音楽演奏待ち */
    static final byte CONV_WAIT_MUSIC_STOP = 32;	/*  |音楽停止待ち */
    static final byte CONV_MUSIC_RESUME = 33;	/*  |音楽演奏開始（一時停止からの再開） */
    static final byte CONV_WAIT_END = 34;	/*  |終了待ち */
    /**
     * Distinct from CONV_LIST_FILES (17) despite the same description; CONV_FILE_LIST_READ_END
     * (36) likewise differs from CONV_READ_FILE_LIST_END (19).
     */
    static final byte CONV_FILE_LIST_FETCH = 35;	/*  |ファイルリスト取得 */
    static final byte CONV_FILE_LIST_READ_END = 36;	/*  |ファイルリスト読み込み終了 */
    static final byte CONV_WAIT_FOR_DELETE = 37;	/*  |命令削除のため待ち状態にする（イベント有り） */
    static final byte CONV_LOADED = 38;	/*  |読み込み済み */
    static final byte CONV_WAIT_LOAD_END = 39;	/*  |読み込み終了待ち状態 */
    static final byte CONV_WAIT_SELECT_DECISION = 40;	/*  |選択決定待ち状態 */
    static final byte CONV_SELECT_DECIDED = 41;	/*  |選択決定済み状態 */
    static final byte CONV_WAIT_CLICK = 42;	/*  |クリック待ち */
    static final byte CONV_MAKE_DYNAMIC = 50;	/*  |動的状態にする */
    /* $RuleList, $CheckCond $GetDirで使用する定数 */
    static final int RULE_FLAG_BIT24 = 16777216;
    static final int RULE_FLAG_BIT25 = 33554432;
    static final int RULE_MASK_24BIT = 16777215;
    /**
     * Flags at bits 29, 30 and 31, with RULE_MASK_28BIT keeping bits 0 to 27. RULE_FLAG_BIT31 is
     * negative as an int (Integer.MIN_VALUE), so it must be tested with (x & flag) != 0, not with
     * > 0.
     */
    static final int RULE_FLAG_BIT29 = 0x20000000;
    static final int RULE_FLAG_BIT30 = 0x40000000;
    static final int RULE_FLAG_BIT31 = 0x80000000;
    static final int RULE_MASK_28BIT = 0x0fffffff;
    /* $RuleList(0xf0000000のフラグのある55個までの変数のみ使用可) */
    static final byte RULE_HAS_START_CONV = 0;	/* $StartConv存在フラグ */
    static final byte RULE_HAS_END_CONV = 1;	/* $EndConv存在フラグ */
    static final byte RULE_AUTO_ADVANCE = 2;	/* 自動進行有無フラグ(無し:-1,有り:その値) */
    static final byte RULE_AUTO_RETURN = 3;	/* 自動戻り */
    static final byte RULE_CHOICE_METHOD = 4;	/* 選択肢作成方式 */
    static final byte RULE_CHOICE_COUNT = 5;	/* 選択肢作成数 */
    static final byte RULE_CHOICE_DISABLED = 6;	/* 選択肢禁止フラグ */
    static final byte RULE_MAIN_STATE = 7;	/* $RuleListMainの状態 */
    static final byte RULE_SELECT_POSITION = 8;	/* 選択オブジェクト位置 */
    static final byte RULE_CHOICE_SELECTED = 9;	/* 選択肢選択フラグ */
    /* $RuleListMain $DoAction が参照する */
    static final byte ACTION_NONE = 1;	/* 何もしない（常に成功） */
    static final byte ACTION_RANDOM = 2;	/* ランダム */
    static final byte ACTION_CONDITION = 3;	/* ある条件 */
    static final byte ACTION_GOOD_DB = 4;	/* 良DB有り */
    static final byte ACTION_CHOICE_CONDITION = 5;	/* 選択肢条件 */
    /* $GetDir 定数 */
    static final int DIR_FLAG_1 = 1;
    static final int DIR_FLAG_2 = 2;
    static final int DIR_FLAG_4 = 4;
    static final int DIR_FLAG_8 = 8;
    static final int DIR_FLAG_16 = 16;
    static final int DIR_FLAG_32 = 32;
    static final int DIR_FLAG_128 = 128;
    /* $GetDate 取得する日時の種類を決めるのに使う */
    static final int DATE_YEAR = 0;	/* 年 */
    static final int DATE_MONTH = 1;	/* 月 */
    static final int DATE_DAY = 2;	/* 日 */
    static final int DATE_HOUR = 3;	/* 時 */
    static final int DATE_MINUTE = 4;	/* 分 */
    static final int DATE_SECOND = 5;	/* 秒 */
    static final int DATE_WEEKDAY = 6;	/* 曜日 */
    /* $GetEventInput, 内部使用 */
    static final int EVENT_CALL_ANY = 64;	/* $CallEvent時にイベント所属に関わらずに実行を許可する */
    static final int EVENT_ESCAPE_KEY = 128;	/* isEscapeFlag=TRUE指定でのKeyEscapeEventが生成された事を示す */
    /* $DefInput */
    static final int DEF_INPUT_CALLBACK_ARG = 25;	/* callBackCommandStr(文字列引数) */
    /* $ImportFile */
    static final int IMPORT_FILE_NAME_ARG = 24;	/*FnameArg(文字列引数) */
    /* $ExportFile */
    static final int EXPORT_FILE_NAME_ARG = 24;	/* FnameArg(文字列引数) */
    /* $ReceiveData $SendData */
    static final int DATA_MODE_0 = 0;
    static final int DATA_MODE_1 = 1;
    static final int DATA_MODE_2 = 2;
    static final int DATA_MODE_3 = 3;
    static final int DATA_MODE_4 = 4;
    /* $TimerCall 動的用オブジェクトの変数定義 */
    static final int TIMER_THREAD = 0;	/* タイマースレッド */
    static final int TIMER_ENABLED = 1;	/* タイマー有無フラグ */
    static final int TIMER_INTERVAL = 2;	/* タイマー間隔 */
    static final int TIMER_THREAD_STATE = 3;	/* スレッド状態 */
    static final int TIMER_STATE_CHANGED = 4;	/* 状態変化発生チェック */
    static final int TIMER_RESUME_CHECK = 5;	/* 再開チェック */
    static final int TIMER_RESUME_THREAD = 6;	/* 再開用スレッド */
    static final int TIMER_ID = 7;	/* タイマー登録番号 */
    static final int TIMER_DATA_SIZE = 16;
    /* スレッド定数 */
    static final int THREAD_STOPPED = 0;	/* 停止中 */
    static final int THREAD_WAIT_VARIABLE = 1;	/* 変数決定待ち */
    static final int THREAD_START = 2;	/* 開始 */
    static final int THREAD_RUNNING = 3;	/* スレッド実行中 */
    static final int THREAD_STOPPING = 4;	/* スレッド停止処理 */
    static final int THREAD_SET_WAIT_RESUME = 5;	/* 再開待ち状態にする */
    static final int THREAD_WAIT_RESUME_RUN = 6;	/* 再開のための実行待ち */
    static final int THREAD_RESUME_DECIDED = 7;	/* 再開決定 */
    static final int THREAD_WAIT_COLLECT = 8;	/* 状態回収待ち */
    /**
     * Hook points 0 to 11 reuse the small numbers of the thread states just above but form a
     * separate set.
     */
    static final int HOOK_STOP = 0;	/* 停止時 */
    static final int HOOK_START = 1;	/* 実行開始時 */
    static final int HOOK_WAIT_INPUT = 2;	/* 入力待ち状態になった時 */
    static final int HOOK_BEFORE_RUN = 3;	/* スレッド処理実行直前 */
    static final int HOOK_AFTER_RUN = 4;	/* スレッド処理実行直後 */
    static final int HOOK_APPLET_STOP = 5;	/* アプレット停止(再開状態保存) */
    static final int HOOK_APPLET_START = 6;	/* アプレット開始(再開状態読込) */
    static final int HOOK_RELEASE = 7;	/* リソース解放時 */
    static final int HOOK_RESUME = 8;	/* スレッド再開時 */
    static final int HOOK_DISPOSE = 9;	/* スレッド破棄時 */
    static final int HOOK_BEFORE_LOAD = 10;	/* 再開状態読込直前 */
    static final int HOOK_AFTER_LOAD = 11;	/* 再開状態読込直後 */
    /* $callLib */
    static final int LIB_LIST_DB_FILES = 0;	/* データベースのファイルリスト取得 */
    static final int LIB_READ_DB = 1;	/* データベースの読み込み */
    static final int LIB_ADD_DB = 2;	/* データベースの追加 */
    /* $DefInput */
    static final int INPUT_NORMAL = 0;	/* 通常の入力 */
    static final int INPUT_NAME = 1;	/* 名前の入力 */
    static final int INPUT_WORD_CONFIRM = 2;	/* 単語登録確認 */
    static final int INPUT_DATABASE = 3;	/* データベース入力 */
    /* $GetDialog */
    static final int DIALOG_MESSAGE = 0;	/* メッセージ */
    static final int DIALOG_WARNING = 1;	/* 警告や注意 */
    static final int DIALOG_CONFIRM = 2;	/* 確認を求める */
    static final int DIALOG_YES_NO_CANCEL = 3;	/* はい、いいえ、取り消し */
    static final int DIALOG_OPEN_FILE = 4;	/* ファイルを開く選択 */
    static final int DIALOG_SAVE_FILE = 5;	/* ファイルを保存する場所 */
    static final int DIALOG_SELECT_DIR = 6;	/* ディレクトリを選択 */
    static final int DIALOG_CONFIRM_INPUT = 7;	/* 入力した文字列を確認 */
    static final int DIALOG_SELECT_LIST = 8;	/* リストから選択 */
    /* $GetDialog */
    static final int DIALOG_OPTION_0 = 0;
    static final int DIALOG_OPTION_1 = 1;
    static final int DIALOG_OPTION_2 = 2;
    static final int DIALOG_OPTION_3 = 3;
    static final int DIALOG_OPTION_4 = 4;
    static final int DIALOG_OPTION_5 = 5;
    static final int DIALOG_OPTION_6 = 6;
    static final int DIALOG_OPTION_7 = 7;
    /* 縦書き画像の定義 */
    static final int VERTICAL_IMAGE_0 = 0;
    static final int VERTICAL_IMAGE_1 = 1;
    static final int VERTICAL_IMAGE_2 = 2;
    static final int VERTICAL_IMAGE_SYMBOL = 3;	/* 記号 */
    static final int VERTICAL_IMAGE_4 = 4;
    /* mouse ポイントカーソルの位置定義 */
    static final int CURSOR_POS_0 = 0;
    static final int CURSOR_POS_1 = 1;
    static final int CURSOR_POS_2 = 2;
    static final int CURSOR_POS_3 = 3;
    static final int CURSOR_POS_4 = 4;
    static final int CURSOR_POS_5 = 5;
    static final int CURSOR_POS_6 = 6;
    static final int CURSOR_POS_7 = 7;
    static final int CURSOR_POS_8 = 8;
    /* $EditFont */
    static final int FONT_NAME = 9;	/* フォント名 */
    static final int FONT_STYLE = 10;	/* スタイル */
    static final int FONT_DIRECTION = 11;	/* 描画方向 */
    static final int FONT_SIZE = 12;	/* フォントサイズ */
    /* $DefObj 生成オブジェクトの一次情報(選択可能分) */
    static final int OBJ_TYPE = 21;	/* タイプ */
    static final int OBJ_NAME = 22;	/* 名前 */
    /* データベース保存用 */
    static final int DB_LANGUAGE = 29;	/* 言語 */
    static final int DB_SYNONYM = 30;	/* 同位語 */
    static final int DB_PART_OF_SPEECH = 31;	/* 品詞 */
    static final int DB_READING = 32;	/* 読み */
    static final int DB_HYPERNYM = 33;	/* 上位概念 */
    static final int DB_HYPONYM = 34;	/* 下位概念 */
    static final int DB_CONCEPT = 35;	/* 概念 */
    static final int DB_FILE_INDEX = 36;	/* データベースファイルリストインデックス */
    static final int DB_INDEX_IN_FILE = 37;	/* ファイル内インデックス */
}
